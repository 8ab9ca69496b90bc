/*
 * Draws a list icon for a member card, tinted with the theme's on-surface-variant colour and given
 * a localized description.
 */
package network.imm.citizen.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import network.imm.citizen.R
import network.imm.citizen.data.api.Beneficiary

/** Icon offering to open the member's record, shown on a member card. */
@Composable
internal fun MemberOpenIcon(beneficiary: Beneficiary) {
    // The content description formats the record_open_for string with the beneficiary's full name,
    // so screen readers announce which member's record the icon refers to.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ListAlt,
        contentDescription = stringResource(R.string.record_open_for, beneficiary.fullName),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
