/*
 * Renders the quiet-hours section of a settings card: a line describing the current window, a note
 * about exceptions, and two hour steppers for the start and end. It is invoked inside a
 * ColumnScope and reads SettingsUiState.quietHours. Every change is reported as a complete new
 * QuietHours through onQuietHours, and the caller is left to update the state.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import network.imm.citizen.R

/** Quiet-hours card content: the current window, an exception note, and the
 * hour steppers that report changes through [onQuietHours]. */
internal class QuietHoursContent(
  private val state: SettingsUiState,
  private val scheme: ColorScheme,
  private val onQuietHours: (QuietHours) -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // The window text comes from formatQuietHours and is inserted into the settings_quiet_window
    // string resource.
    Text(
      text =
        stringResource(R.string.settings_quiet_window, formatQuietHours(state.quietHours)),
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      text = stringResource(R.string.settings_quiet_exception),
      style = MaterialTheme.typography.bodyMedium,
      color = scheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Each stepper edits one end, in minutes, and rebuilds the whole pair. It copies the other
      // end from the state of the latest composition, so onQuietHours always receives both values
      // together.
      HourStepper(
        label = stringResource(R.string.settings_quiet_from),
        minute = state.quietHours.startMinute,
        onMinuteChange = {
          onQuietHours(
            QuietHours(
              startMinute = it,
              endMinute = state.quietHours.endMinute,
            )
          )
        },
      )
      Spacer(Modifier.width(24.dp))
      // This mirrors the start stepper: the new value replaces endMinute while startMinute is
      // kept.
      HourStepper(
        label = stringResource(R.string.settings_quiet_until),
        minute = state.quietHours.endMinute,
        onMinuteChange = {
          onQuietHours(
            QuietHours(
              startMinute = state.quietHours.startMinute,
              endMinute = it,
            )
          )
        },
      )
    }
  }
}
