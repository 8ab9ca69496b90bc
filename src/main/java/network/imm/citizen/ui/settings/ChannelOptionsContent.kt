/*
 * Renders the notification-channel section of a settings card as a column of rows, one per
 * ChannelOption entry. It is drawn by invoking an instance inside a ColumnScope. It reads the
 * current on/off map from SettingsUiState and hands each toggle back through onChannel without
 * changing any state itself.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Card content: one switch row per notification [ChannelOption], separated by dividers. */
internal class ChannelOptionsContent(
  private val scheme: ColorScheme,
  private val state: SettingsUiState,
  private val onChannel: (ChannelOption, Boolean) -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // Entries come in enum declaration order, and the index check puts a divider only between
    // rows, so a single option gets no divider and N options get N-1.
    ChannelOption.entries.forEachIndexed { index, option ->
      if (index > 0) {
        HorizontalDivider(
          color = scheme.outlineVariant,
          modifier = Modifier.padding(vertical = 4.dp),
        )
      }
      Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = channelIcon(option),
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the label column all the width left after the icon, the two 12dp spacers
        // and the switch, which keeps each switch at the end of its row.
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = stringResource(option.labelRes),
            style = MaterialTheme.typography.bodyLarge,
          )
          Text(
            text = stringResource(option.noteRes),
            style = MaterialTheme.typography.bodyMedium,
            color = scheme.onSurfaceVariant,
          )
        }
        Spacer(Modifier.width(12.dp))
        // The switch shows off for any wire key missing from channelsEnabled. A tap only calls
        // onChannel, so the switch moves only after the caller supplies a state holding the new
        // value.
        Switch(
          checked = state.channelsEnabled[option.wire] ?: false,
          onCheckedChange = { onChannel(option, it) },
        )
      }
    }
  }
}
