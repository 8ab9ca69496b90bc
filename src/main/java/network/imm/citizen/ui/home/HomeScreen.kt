/*
 * Draws the household home screen from the view model's ui state: a scrolling list with a header,
 * one item per task, and either one item per member or an empty-household prompt, plus bottom
 * actions pinned below the list for the selected member. HomeScreen collects the state flow once
 * and builds its item objects from the state's task and member lists. It hands those items to the
 * LazyColumn together with key and content-type helpers built over the same lists, so index, key
 * and content stay aligned. Member cards send taps to a course when one is known, and otherwise to
 * the member. Status text comes from the next action's kind string, and relationship codes map to
 * string resources.
 */
package network.imm.citizen.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import network.imm.citizen.R
import network.imm.citizen.data.api.CourseCard
import network.imm.citizen.data.api.NextAction
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.data.repo.MemberRow
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.DangerButton
import network.imm.citizen.ui.kit.EmptyState
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.PersonAvatar
import network.imm.citizen.ui.kit.SecondaryButton
import network.imm.citizen.ui.kit.StatusKind
import network.imm.citizen.ui.kit.StatusPill
import network.imm.citizen.ui.theme.pillShape

/** Household home: header, task cards, member cards and bottom actions for the selected member. */
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onAddBeneficiary: () -> Unit,
    onOpenSchedule: (beneficiaryId: String, courseId: String) -> Unit,
    onOpenBite: (beneficiaryId: String) -> Unit,
    onOpenShare: (beneficiaryId: String) -> Unit,
    onOpenRecord: (beneficiaryId: String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The State object is kept alongside the delegated value because the header item is given the
    // State itself rather than a snapshot value.
    val uiState = vm.ui.collectAsState()
    val state by uiState
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // weight(1f) gives the list all height left after the bottom actions, so those actions
        // stay fixed below the scrolling content instead of scrolling with it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The list content re-runs on its own when the state changes, so the item objects are
            // built here from the same lists as the counts. They are invoked inside plain lambdas:
            // handed over as the content function itself, the Compose compiler's bridge for a
            // class-implemented composable function type does not match the interface and fails
            // at run time.
            val header = HomeHeaderItem(vm, onOpenSettings, uiState)
            val tasks = state.tasks
            val taskItem = TaskCardItem(tasks, vm)
            item { header(this) }
            // Keys are task ids, so a task's item keeps its state when the list reorders;
            // LazyColumn rejects duplicate keys, so task ids must be unique here.
            items(
                count = tasks.size,
                key = ItemKeyAt({ t: TaskCardEntity -> t.taskId }, tasks),
                contentType = ItemContentTypeAt(NullContentType, tasks),
            ) { index -> taskItem(this, index) }
            val members = state.members
            // With no members only the prompt shows; the add-member card appears after the member
            // items only when at least one member exists, so the two add entry points never show
            // together.
            if (members.isEmpty()) {
                val emptyItem = EmptyHouseholdItem(onAddBeneficiary)
                item { emptyItem(this) }
            } else {
                val memberItem = MemberRowItem(members, vm, onOpenSchedule, onOpenRecord)
                // Keys are beneficiary ids, which must be unique within the member list for the
                // same reason as the task keys.
                items(
                    count = members.size,
                    key = ItemKeyAt2({ r: MemberRow -> r.member.beneficiary.beneficiaryId }, members),
                    contentType = ItemContentTypeAt2(NullContentType2, members),
                ) { index -> memberItem(this, index) }
                val addItem = AddMemberItem(onAddBeneficiary)
                item { addItem(this) }
            }
        }
        // The bottom actions exist only while a member is selected, and both callbacks pass that
        // selected member's beneficiary id.
        state.selected?.let { selected ->
            BottomActions(
                onReportBite = { onOpenBite(selected.member.beneficiary.beneficiaryId) },
                onShareRecord = { onOpenShare(selected.member.beneficiary.beneficiaryId) },
            )
        }
    }
}

/** Title row with refresh and settings, the last sync time, the pending-operation count and the offline note. */
@Composable
internal fun HomeHeader(
    onOpenSettings: () -> Unit,
    lastSyncMs: Long?,
    pendingOps: Int,
    offline: Boolean,
    onRefresh: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.home_refresh)) }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings_title)) }
        }
        // The sync time is shown in the device's zone and locale.
        val syncLine = lastSyncMs?.let {
            // The date uses MEDIUM style and the time SHORT; a null lastSyncMs skips formatting
            // entirely and falls through to the never-synced string.
            val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault())
            stringResource(R.string.sync_as_of, Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(fmt))
        } ?: stringResource(R.string.sync_never)
        Text(syncLine, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The count is passed twice, first to pick the plural form and then as the format
        // argument; zero or a negative count hides the line.
        if (pendingOps > 0) {
            Text(
                pluralStringResource(R.plurals.sync_pending_ops, pendingOps, pendingOps),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The warning banner comes last, after an 8dp gap, and is drawn only while offline is
        // true.
        if (offline) {
            Spacer(Modifier.height(8.dp))
            InfoBanner(BannerKind.WARN, stringResource(R.string.home_offline_note))
        }
    }
}

/**
 * Card for one household member. A tap on the card opens the member's primary course, which is the
 * next action's courseId, or else the first open course; onOpenMember is called only when both are
 * absent. For example, with no next action and open courses c1 and c2, the tap opens c1. Each open
 * course also gets its own tappable line below a divider.
 */
@Composable
internal fun MemberCard(
    row: MemberRow,
    onOpenMember: () -> Unit,
    onOpenCourse: (String) -> Unit,
    onOpenRecord: () -> Unit = {},
) {
    val b = row.member.beneficiary
    val primaryCourseId = row.member.nextAction?.courseId ?: row.member.openCourses.firstOrNull()?.courseId
    AppCard(onClick = { primaryCourseId?.let(onOpenCourse) ?: onOpenMember() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(b.fullName, seed = b.beneficiaryId)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(b.fullName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                // relationLabelRes returns null for a missing or unknown code, and then no second
                // line is drawn.
                relationLabelRes(b.relationship)?.let { res -> Text(stringResource(res), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            }
            if (row.pendingSync) Text(stringResource(R.string.member_pending_sync), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            // The record icon calls onOpenRecord, which opens this member's record.
            IconButton(onClick = onOpenRecord) {
                MemberOpenIcon(b)
            }
        }
        Spacer(Modifier.height(12.dp))
        NextActionSummary(row.member.nextAction)
        if (row.member.openCourses.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Each course line opens its own course, whatever the card's primary course is.
            row.member.openCourses.forEach { card -> CourseLine(card, onClick = { onOpenCourse(card.courseId) }) }
        }
    }
}

/**
 * Chooses the status from the next action's kind string. DOSE_OVERDUE and DOSE_DUE pair a pill
 * with the due date; the overdue case shows the date in semibold and adds an explanation line.
 * ASSESSMENT_NEEDED shows a review pill and text. NONE or a missing action shows the neutral
 * nothing-due pill. Any other kind falls back to an unknown pill, with the due date if there is
 * one.
 */
@Composable
private fun NextActionSummary(action: NextAction?) {
    when (action?.kind) {
        "DOSE_OVERDUE" -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(StatusKind.OVERDUE)
                DueDateText(action, bold = true)
            }
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.next_dose_overdue), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        "DOSE_DUE" -> Row(verticalAlignment = Alignment.CenterVertically) {
            StatusPill(StatusKind.IN_WINDOW)
            DueDateText(action, bold = false)
        }
        "ASSESSMENT_NEEDED" -> {
            Row(verticalAlignment = Alignment.Top) { StatusPill(StatusKind.NEEDS_REVIEW) }
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.next_assessment_needed), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        "NONE", null -> NothingDuePill()
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            StatusPill(StatusKind.UNKNOWN)
            DueDateText(action, bold = false)
        }
    }
}

/**
 * Draws nothing, not even the spacer, when dueOn is null or its isPresent is false, so a pill
 * without a date has no trailing gap.
 */
@Composable
private fun DueDateText(action: NextAction, bold: Boolean) {
    val due = action.dueOn ?: return
    if (!due.isPresent) return
    Spacer(Modifier.width(8.dp))
    val locale = Locale.getDefault()
    Text(
        stringResource(R.string.next_due_on, due.display(locale)),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = if (bold) FontWeight.SemiBold else null,
    )
}

/**
 * Neutral pill drawn with the shared pillShape on a surfaceContainerHigh surface; the label's
 * padding sets its size.
 */
@Composable
private fun NothingDuePill() {
    Surface(shape = pillShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        NothingDueLabel()
    }
}

@Composable
private fun NothingDueLabel() {
    Text(
        stringResource(R.string.next_none),
        Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Row for one open course: its title, doses given over the total, and a provisional note when
 * flagged. clickable sits before padding, so the touch area includes the 8dp vertical padding, and
 * heightIn keeps the row at least 48dp tall even when the text is short.
 */
@Composable
private fun CourseLine(card: CourseCard, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(card.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.course_progress, card.dosesGiven, card.dosesTotal),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (card.provisional) Text(stringResource(R.string.course_provisional), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Dashed add-member card. drawRoundRect takes pixel values, so the radius and stroke are converted
 * from dp with the current density before the draw lambda. The dash intervals, 14f drawn and 10f
 * skipped, are raw pixels, so dash length varies with screen density while the radius and stroke
 * width do not.
 */
@Composable
internal fun AddMemberCard(onAdd: () -> Unit) {
    val outline = MaterialTheme.colorScheme.outline
    // Dashed outline drawn behind a transparent surface.
    val density = LocalDensity.current
    val radiusPx = with(density) { 16.dp.toPx() }
    val strokePx = with(density) { 1.dp.toPx() }
    Surface(
        onClick = onAdd,
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                drawRoundRect(
                    color = outline,
                    cornerRadius = CornerRadius(radiusPx, radiusPx),
                    style = Stroke(
                        width = strokePx,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f),
                    ),
                )
            },
        shape = MaterialTheme.shapes.medium,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.PersonAdd, null)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.home_add_member), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Prompt shown in place of member cards when the household is empty; its action uses the same
 * add-member label and callback as AddMemberCard.
 */
@Composable
internal fun EmptyHousehold(onAdd: () -> Unit) {
    EmptyState(
        icon = Icons.Filled.Group,
        title = stringResource(R.string.home_empty_title),
        body = stringResource(R.string.home_empty_body),
        actionLabel = stringResource(R.string.home_add_member),
        onAction = onAdd,
    )
}

/**
 * The divider goes first, then a column filled with the background color holding the two buttons;
 * the bite report uses DangerButton and sharing uses SecondaryButton.
 */
@Composable
private fun BottomActions(onReportBite: () -> Unit, onShareRecord: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DangerButton(stringResource(R.string.home_report_bite), onClick = onReportBite)
            SecondaryButton(stringResource(R.string.home_share_record), onClick = onShareRecord)
        }
    }
}

/**
 * Maps a stored relationship code to a label resource. Matching is exact and case-sensitive, and
 * null or any other code returns null.
 */
internal fun relationLabelRes(code: String?): Int? = when (code) {
    "PARENT" -> R.string.rel_parent
    "SPOUSE" -> R.string.rel_spouse
    "WARD" -> R.string.rel_ward
    "CHILD" -> R.string.rel_child
    "OTHER" -> R.string.rel_other
    else -> null
}
