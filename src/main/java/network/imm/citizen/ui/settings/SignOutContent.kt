/*
 * Renders the sign-out entry of a settings card as a single NavRow with the auto-mirrored logout
 * icon and its label in the scheme's onSurface color.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import network.imm.citizen.R

/** Card content: the sign-out row. */
internal class SignOutContent(private val scheme: ColorScheme) {
  /**
   * The invoke operator is an extension on ColumnScope, so it can only be called from inside a
   * Column-like parent.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    NavRow(
      icon = Icons.AutoMirrored.Filled.Logout,
      label = stringResource(R.string.settings_sign_out),
      labelColor = scheme.onSurface,
    )
  }
}
