/*
 * Shows one retained purpose after consent is withdrawn: its title, a bold line naming the legal
 * basis under which it continues, and a muted explanation, all stacked into the caller's Column.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.imm.citizen.R

@Composable
internal fun ColumnScope.WithdrawResultContent(
    ui: RetainedPurposeUi,
    colors: ColorScheme
) {
    Text(ui.title, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    // ui.legalBasis fills the format argument of the consent_continues_under string.
    Text(
        stringResource(R.string.consent_continues_under, ui.legalBasis),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
    )
    // No spacer precedes the explanation, so it sits directly under the legal-basis line.
    Text(
        ui.explanation,
        style = MaterialTheme.typography.bodyMedium,
        color = colors.onSurfaceVariant,
    )
}
