/*
 * Renders small rounded status and provenance pills in Compose. Dose states are first mapped to a
 * StatusKind, and style turns that kind into an icon, a label resource, a color pair and a weight.
 * ProvenanceBadge builds the same PillStyle from an integer tier. Both pass the resolved style to
 * PillSurface, which lays out icon and text in one row and picks a clickable or plain Surface
 * depending on whether a click handler is given. Colors come from the current MaterialTheme
 * scheme, except the fixed tier 2 palette, which is chosen by background luminance.
 */
package network.imm.citizen.ui.kit

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.imm.citizen.R
import network.imm.citizen.ui.schedule.DoseUiState
import network.imm.citizen.ui.theme.pillShape

/** Maps the display dose state to its pill kind. UNKNOWN keeps its own neutral rendering —
 *  never assert or imply the checked state. */
fun DoseUiState.toStatusKind(): StatusKind = when (this) {
    // The when has no else branch, so as an expression it must cover every DoseUiState value for
    // this to compile.
    DoseUiState.ADMINISTERED -> StatusKind.DONE
    DoseUiState.DUE_TODAY -> StatusKind.DUE_TODAY
    DoseUiState.IN_WINDOW -> StatusKind.IN_WINDOW
    DoseUiState.OVERDUE -> StatusKind.OVERDUE
    // EXPIRED is not given its own pill; it is shown as NEEDS_REVIEW, which uses error colors and
    // bold text.
    DoseUiState.EXPIRED -> StatusKind.NEEDS_REVIEW
    DoseUiState.SCHEDULED -> StatusKind.UPCOMING
    DoseUiState.NOT_APPLICABLE -> StatusKind.NOT_APPLICABLE
    DoseUiState.UNKNOWN -> StatusKind.UNKNOWN
}

/** Icon + label + container/content pair for a pill. */
private data class PillStyle(
    val icon: ImageVector,
    @StringRes val labelRes: Int,
    val container: Color,
    val content: Color,
    val bold: Boolean,
)

/**
 * Reads MaterialTheme.colorScheme, which is why this lookup must be composable. Bold is true only
 * for DUE_TODAY and NEEDS_REVIEW, the two kinds drawn on full tertiary or error containers rather
 * than their lighter container variants.
 */
@Composable
private fun style(kind: StatusKind): PillStyle {
    val c = MaterialTheme.colorScheme
    return when (kind) {
        StatusKind.DONE -> PillStyle(
            Icons.Filled.Check, R.string.dose_state_administered,
            c.primaryContainer, c.onPrimaryContainer, bold = false,
        )
        StatusKind.DUE_TODAY -> PillStyle(
            Icons.Filled.CalendarToday, R.string.dose_state_due_today,
            c.tertiary, c.onTertiary, bold = true,
        )
        StatusKind.IN_WINDOW -> PillStyle(
            Icons.Filled.CalendarToday, R.string.dose_state_in_window,
            c.tertiaryContainer, c.onTertiaryContainer, bold = false,
        )
        StatusKind.OVERDUE -> PillStyle(
            Icons.Filled.WarningAmber, R.string.pill_overdue,
            c.errorContainer, c.onErrorContainer, bold = false,
        )
        StatusKind.NEEDS_REVIEW -> PillStyle(
            Icons.Filled.ReportProblem, R.string.pill_needs_review,
            c.error, c.onError, bold = true,
        )
        StatusKind.UPCOMING -> PillStyle(
            Icons.Filled.Schedule, R.string.dose_state_scheduled,
            c.surfaceContainerHigh, c.onSurfaceVariant, bold = false,
        )
        // Shares its colors with UPCOMING, so the two differ only by icon and label.
        StatusKind.NOT_APPLICABLE -> PillStyle(
            Icons.Filled.Remove, R.string.pill_not_needed,
            c.surfaceContainerHigh, c.onSurfaceVariant, bold = false,
        )
        // Uses surfaceVariant rather than surfaceContainerHigh, so an unknown state looks distinct
        // from scheduled or not needed pills.
        StatusKind.UNKNOWN -> PillStyle( // neutral, honest
            Icons.AutoMirrored.Filled.HelpOutline, R.string.pill_status_unknown,
            c.surfaceVariant, c.onSurfaceVariant, bold = false,
        )
    }
}

/** Read-only status surface: icon + label only, bold reserved for states that need action. */
@Composable
fun StatusPill(kind: StatusKind, modifier: Modifier = Modifier) {
    // Passes neither a border nor a click handler, so a status pill always takes the non-clickable
    // Surface branch.
    val s = style(kind)
    PillSurface(
        icon = s.icon,
        label = stringResource(s.labelRes),
        container = s.container,
        contentColor = s.content,
        bold = s.bold,
        border = null,
        onClick = null,
        modifier = modifier,
    )
}

/** Clinic blue: container and content colors of the provenance tier 2 badge, light and dark. */
private val ClinicBlueContainerLight = Color(0xFFDCE5EC)
private val ClinicBlueContentLight = Color(0xFF253D4E)
/**
 * The dark pair is used when the theme background's luminance is below 0.5.
 */
private val ClinicBlueContainerDark = Color(0xFF33424E)
private val ClinicBlueContentDark = Color(0xFFC9D7E2)

/** Provenance badge. Fixed mapping from provenance tier to icon, label and colors; never
 *  color-only; optionally tappable. */
@Composable
fun ProvenanceBadge(
    provenance: Int?,
    modifier: Modifier = Modifier,
    /** An override replaces ONLY the text — icon/color keep reflecting the real provenance. */
    label: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = MaterialTheme.colorScheme
    // For example, a white background has luminance 1.0 and selects the light clinic colors, while
    // a near-black one falls under 0.5 and selects the dark pair.
    val dark = c.background.luminance() < 0.5f
    // The lambda is rebuilt only when the color scheme changes. It yields a transparent-container
    // style with onSurfaceVariant content, which later triggers the outline border.
    val outlined = remember(c) {
        { icon: ImageVector, res: Int ->
            PillStyle(icon, res, Color.Transparent, c.onSurfaceVariant, bold = false)
        }
    }

    // Tiers 1 to 4 get filled containers of increasing emphasis, ending in solid primary for tier
    // 4. Null, tier 0 and any other integer, such as -1 or 5, get outlined pills.
    val s = when (provenance) {
        null -> outlined(Icons.Filled.CloudOff, R.string.provenance_not_synced)
        0 -> outlined(Icons.Filled.Person, R.string.provenance_t0)
        1 -> PillStyle(
            Icons.Filled.Description, R.string.provenance_t1,
            c.surfaceVariant, c.onSurfaceVariant, bold = false,
        )
        2 -> PillStyle( // clinic blue
            Icons.Filled.LocalHospital, R.string.provenance_t2,
            if (dark) ClinicBlueContainerDark else ClinicBlueContainerLight,
            if (dark) ClinicBlueContentDark else ClinicBlueContentLight,
            bold = false,
        )
        3 -> PillStyle(
            Icons.Filled.Verified, R.string.provenance_t3,
            c.primaryContainer, c.onPrimaryContainer, bold = false,
        )
        4 -> PillStyle(
            Icons.Filled.VerifiedUser, R.string.provenance_t4,
            c.primary, c.onPrimary, bold = false,
        )
        else -> outlined(Icons.AutoMirrored.Filled.HelpOutline, R.string.provenance_unknown)
    }
    // A null or blank override falls back to the tier's string resource. The border is added
    // exactly when the container is transparent, that is for null, 0 and out-of-range tiers, so
    // those pills still show an edge.
    PillSurface(
        icon = s.icon,
        label = label?.takeIf { it.isNotBlank() } ?: stringResource(s.labelRes),
        container = s.container,
        contentColor = s.content,
        bold = s.bold,
        border = if (s.container == Color.Transparent) BorderStroke(1.dp, c.outline) else null,
        onClick = onClick,
        modifier = modifier,
    )
}

/**
 * Shared drawing for both pill kinds; callers must resolve colors, label text and border before
 * calling.
 */
@Composable
private fun PillSurface(
    icon: ImageVector,
    label: String,
    container: Color,
    contentColor: Color,
    bold: Boolean,
    border: BorderStroke?,
    onClick: (() -> Unit)?,
    modifier: Modifier,
) {
    // Built once so both Surface branches below render identical content.
    val content = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null, // decorative; the label carries the meaning
                modifier = Modifier.size(14.dp),
                tint = contentColor,
            )
            // Fixed gap between the 14dp icon and the label; together with the 10dp horizontal
            // padding it sets the pill's minimum width.
            Spacer(Modifier.width(5.dp))
            // Non-bold pills still use SemiBold, so bold only steps the weight up one level rather
            // than changing from regular.
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
                ),
            )
        }
    }
    // Only the overload that takes onClick makes the Surface clickable, so pills without a handler
    // get no click behavior.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = pillShape,
            color = container,
            border = border,
            content = content,
        )
    } else {
        Surface(
            modifier = modifier,
            shape = pillShape,
            color = container,
            border = border,
            content = content,
        )
    }
}
