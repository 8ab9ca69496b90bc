/*
 * Renders a dose course schedule from a ScheduleUiState. ScheduleRoute collects the view model's
 * state and passes it to ScheduleScreen, with refresh wired as the retry action. ScheduleScreen
 * shows one of three things: a full-screen spinner, a full-screen error with retry, or a list
 * holding a hero card, optional warning banners and a timeline. In the timeline each dose gets a
 * row that pairs a connector node, coloured by a state mapping, with a card whose colours follow a
 * fixed priority. DoseTimeline works out which single card, if any, is emphasised as current.
 */
package network.imm.citizen.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import network.imm.citizen.R
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.DoseTimelineNode
import network.imm.citizen.ui.kit.HeroCard
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.PrimaryButton
import network.imm.citizen.ui.kit.StatusPill
import network.imm.citizen.ui.kit.TimelineNodeState
import network.imm.citizen.ui.kit.toStatusKind

@Composable
fun ScheduleRoute(viewModel: ScheduleViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen each time the view model's state changes.
    val state by viewModel.state.collectAsState()
    ScheduleScreen(state = state, onRetry = viewModel::refresh, modifier = modifier)
}

@Composable
fun ScheduleScreen(state: ScheduleUiState, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The order of these branches matters. Loading and error only take over the screen while
        // there are no doses. When doses are already present, for example from an earlier load
        // during a refresh, the list stays visible instead.
        when {
            state.loading && state.doses.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            state.error != null && state.doses.isEmpty() ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.error, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    PrimaryButton(stringResource(R.string.action_retry), onClick = onRetry)
                }
            else ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Stable keys keep the hero and timeline items tied to their content when the
                    // stale or provisional banners appear or disappear above the timeline.
                    item(key = "hero") { CourseHero(state) }
                    if (state.stale) item(key = "stale") { StaleBanner() }
                    if (state.provisional) item(key = "provisional") { ProvisionalBanner() }
                    // The whole timeline is one lazy item, so every dose card is composed together
                    // rather than lazily per dose.
                    item(key = "timeline") { DoseTimeline(state.doses) }
                }
        }
    }
}

/** Shown when the server computed the course before today. */
@Composable
private fun StaleBanner() {
    InfoBanner(BannerKind.WARN, stringResource(R.string.schedule_stale_banner))
}

/** Shown while the course is provisional. */
@Composable
private fun ProvisionalBanner() {
    InfoBanner(BannerKind.WARN, stringResource(R.string.course_provisional))
}

@Composable
internal fun CourseHero(state: ScheduleUiState) {
    HeroCard {
        Text(state.courseTitle, style = MaterialTheme.typography.titleMedium)
        // When dosesTotal is zero or negative, the progress text and dots are skipped and only the
        // title and as-of line can appear.
        if (state.dosesTotal > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.course_progress, state.dosesGiven, state.dosesTotal),
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(12.dp))
            DoseDotsProgress(state.dosesGiven, state.dosesTotal)
        }
        // With a null asOf the card has no as-of line.
        state.asOf?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.schedule_as_of, formatDay(it)),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun DoseDotsProgress(given: Int, total: Int) {
    // Dots are only drawn for short courses.
    if (total !in 1..16) return
    // Filled dots use primary, and empty dots use a translucent onPrimaryContainer, which matches
    // the hero card's presumed container.
    val filled = MaterialTheme.colorScheme.primary
    val empty = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.25f)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Dot index i is filled when i < given. For given 2 and total 4, dots 0 and 1 are filled
        // and dots 2 and 3 are empty. A given at or above total fills every dot, and a given of 0
        // or less fills none.
        for (index in 0 until total) {
            Box(
                Modifier.size(10.dp).background(if (index < given) filled else empty, CircleShape),
            )
        }
    }
}

@Composable
internal fun DoseTimeline(list: List<DoseUi>) {
    // Only the first urgent dose is considered, and it counts as current only when it is DUE_TODAY
    // or IN_WINDOW. If the first urgent dose is, say, OVERDUE, no card is current, even if a later
    // dose is due today.
    val currentDoseId = list.firstOrNull { it.state.presentation().urgent }
        .takeIf { it?.state == DoseUiState.DUE_TODAY || it?.state == DoseUiState.IN_WINDOW }
        ?.doseId
    Column {
        list.forEachIndexed { index, dose ->
            val next = list.getOrNull(index + 1)
            // IntrinsicSize.Min makes the row as tall as its tallest child, the card plus its
            // bottom padding, so the node's fillMaxHeight can draw a connector spanning that full
            // height.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                // The first row has no line above and the last row has no line below. A
                // single-dose list has neither.
                DoseTimelineNode(
                    state = dose.state.toNodeState(),
                    noTopLine = index == 0,
                    noBottomLine = index == list.lastIndex,
                    modifier = Modifier.fillMaxHeight(),
                    // The connector below this node counts as completed when this and the next dose are administered.
                    bottomActive =
                        dose.state == DoseUiState.ADMINISTERED &&
                            next?.state == DoseUiState.ADMINISTERED,
                )
                Spacer(Modifier.width(12.dp))
                // The gap between cards is bottom padding inside the row rather than list spacing.
                // This keeps the connector running unbroken from one node to the next.
                DoseCard(
                    dose = dose,
                    isCurrent = dose.doseId == currentDoseId,
                    modifier =
                        Modifier.weight(1f).padding(bottom = if (index == list.lastIndex) 0.dp else 12.dp),
                )
            }
        }
    }
}

/**
 * EXPIRED shares the overdue node look. IN_WINDOW maps to a future node even when its card is
 * highlighted as current.
 */
private fun DoseUiState.toNodeState(): TimelineNodeState =
    when (this) {
        DoseUiState.ADMINISTERED -> TimelineNodeState.DONE
        DoseUiState.DUE_TODAY -> TimelineNodeState.TODAY
        DoseUiState.OVERDUE,
        DoseUiState.EXPIRED -> TimelineNodeState.OVERDUE
        DoseUiState.SCHEDULED,
        DoseUiState.IN_WINDOW,
        DoseUiState.NOT_APPLICABLE,
        DoseUiState.UNKNOWN -> TimelineNodeState.FUTURE
    }

@Composable
private fun DoseCard(dose: DoseUi, isCurrent: Boolean, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // The first matching case wins. A dose that is OVERDUE and also has windowExceededByInterval
    // set gets the neutral colours, because the error styling is then carried by
    // WindowExceededFlag instead.
    val (container, content) =
        when {
            dose.windowExceededByInterval ->
                scheme.surfaceContainerLow to scheme.onSurface
            dose.state == DoseUiState.OVERDUE || dose.state == DoseUiState.EXPIRED ->
                scheme.errorContainer to scheme.onErrorContainer
            isCurrent ->
                scheme.primaryContainer to scheme.onPrimaryContainer
            else -> scheme.surfaceContainerLow to scheme.onSurface
        }
    // Neutral is detected by comparing colours. Neutral cards get an outline border, and their
    // secondary text uses onSurfaceVariant instead of the content colour.
    val neutral = container == scheme.surfaceContainerLow
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = container,
        contentColor = content,
        border = if (neutral) BorderStroke(1.dp, scheme.outlineVariant) else null,
    ) {
        Column(Modifier.padding(16.dp)) {
            val emphasis = if (neutral) scheme.onSurfaceVariant else content
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    dose.label.ifEmpty { stringResource(R.string.dose_label_fallback) },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                StatusPill(dose.state.toStatusKind())
            }
            // Administered doses show only their administration date, if known. NOT_APPLICABLE
            // doses show neither a due date nor a window.
            if (dose.state == DoseUiState.ADMINISTERED) {
                dose.administeredOn?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(formatDay(it), style = MaterialTheme.typography.bodyMedium, color = emphasis)
                }
            } else if (dose.state != DoseUiState.NOT_APPLICABLE) {
                dose.due?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.next_due_on, formatDay(it)),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                val windowStart = dose.windowStart
                val windowEnd = dose.windowEnd
                // A window is shown only when both ends are present. A half-open window is
                // omitted.
                if (windowStart != null && windowEnd != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        stringResource(R.string.schedule_window, formatWindow(windowStart, windowEnd)),
                        style = MaterialTheme.typography.bodyMedium,
                        color = emphasis,
                    )
                }
            }
            // Overdue and expired doses get a bold extra line on top of their status pill.
            when (dose.state) {
                DoseUiState.OVERDUE -> UrgentLine(stringResource(R.string.dose_state_overdue))
                DoseUiState.EXPIRED -> UrgentLine(stringResource(R.string.dose_state_expired))
                else -> Unit
            }
            // The stored reason is used only for NOT_APPLICABLE doses. Otherwise the state's
            // helper string is used if it has one, or else an empty string, which suppresses the
            // note.
            val stateNote =
                dose.notApplicableReason
                    ?.takeIf { dose.state == DoseUiState.NOT_APPLICABLE }
                    ?: dose.state.presentation().helperRes?.let { stringResource(it) }
                    ?: ""
            if (stateNote.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(stateNote, style = MaterialTheme.typography.bodySmall, color = emphasis)
            }
            if (dose.windowExceededByInterval) {
                Spacer(Modifier.height(8.dp))
                WindowExceededFlag(dose)
            }
        }
    }
}

@Composable
private fun UrgentLine(text: String) {
    // The helper adds its own leading spacer, so callers place it directly after the preceding
    // content.
    Spacer(Modifier.height(8.dp))
    Text(text, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun WindowExceededFlag(dose: DoseUi) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = scheme.errorContainer,
        contentColor = scheme.onErrorContainer,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = Icons.Filled.ReportProblem,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(R.string.window_exceeded_title),
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.window_exceeded_body),
                    style = MaterialTheme.typography.bodySmall,
                )
                val nominal = dose.nominalDue
                val effective = dose.due
                // The nominal and effective due dates are listed only when both exist and differ.
                // When they are equal, the flag shows just its title and body.
                if (nominal != null && effective != null && nominal != effective) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(
                            R.string.window_exceeded_dates,
                            formatDay(nominal),
                            formatDay(effective),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
