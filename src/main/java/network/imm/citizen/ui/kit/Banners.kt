/*
 * Two shared Compose building blocks for messages: a toned banner for notices inside a screen and
 * a centred placeholder for empty lists. InfoBanner picks its icon, container colour and content
 * colour together from one choice of kind, so the three always match, then lays out icon, text
 * column and optional action inside a padded Surface. EmptyState stacks icon, title, body and an
 * optional PrimaryButton in a centred, evenly spaced column. In both, passing only a label or only
 * a callback silently drops the button.
 */
package network.imm.citizen.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-width message banner toned by [kind]: INFO on secondaryContainer, WARN on
 * tertiaryContainer, URGENT on errorContainer, each with its own icon so the tone is never
 * colour-only. The action button shows only when both [actionLabel] and [onAction] are given.
 */
@Composable
fun InfoBanner(
    kind: BannerKind,
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = MaterialTheme.colorScheme
    // Destructures a Triple of icon, container colour and content colour; the when covers every
    // BannerKind, so a new kind will not compile until it is given a tone here.
    val (icon, container, content) = when (kind) {
        BannerKind.INFO -> Triple(Icons.Filled.Info, c.secondaryContainer, c.onSecondaryContainer)
        BannerKind.WARN -> Triple(Icons.Filled.WarningAmber, c.tertiaryContainer, c.onTertiaryContainer)
        BannerKind.URGENT -> Triple(Icons.Filled.ReportProblem, c.errorContainer, c.onErrorContainer)
    }
    // The Surface's contentColor becomes the default for the Texts inside, so the title and body
    // take the kind's content colour without setting it themselves.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = container,
        contentColor = content,
    ) {
        Row(Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp)) {
            // The icon has no description because the text carries the message; it is tinted with
            // the same content colour as the text.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = content)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 20dp icon and the 12dp
            // spacer, so long text wraps instead of pushing past the edge.
            Column(Modifier.weight(1f)) {
                if (title != null) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.height(2.dp))
                }
                Text(text, style = MaterialTheme.typography.bodyMedium)
                if (actionLabel != null && onAction != null) {
                    // Aligned to the end of the text column. The colour is passed explicitly
                    // because TextButton would otherwise use its own default colour rather than
                    // the banner's.
                    TextButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) {
                        Text(actionLabel, color = content)
                    }
                }
            }
        }
    }
}

/**
 * Centred placeholder for a list with nothing in it: icon, title, body and, when both
 * [actionLabel] and [onAction] are given, a primary button.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // spacedBy(8dp) puts the same gap between each pair of children, so the optional button needs
    // no extra logic for spacing.
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            icon,
            contentDescription = null, // decorative; the title carries the meaning
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        if (actionLabel != null && onAction != null) {
            // Adds to the column's 8dp spacing, so the button sits 16dp below the body.
            Spacer(Modifier.height(8.dp))
            PrimaryButton(actionLabel, onAction)
        }
    }
}
