/*
 * Lays out the settings screen inside the caller's Column as a fixed sequence of labelled
 * sections: language chips, reminder channels, quiet hours, privacy, account sign-out and account
 * deletion. Card bodies are built by the helper functions below as ColumnScope lambdas. Several of
 * these helpers just run lambdas returned by ChannelOptionsContent, QuietHoursContent or
 * SignOutContent, using the card's own scope as receiver. Every user action leaves through a
 * callback. Sign-out only sets confirmSignOut to true, so showing and clearing the confirmation is
 * left to whoever owns that state.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import network.imm.citizen.R
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.SectionLabel

/**
 * Draws from state alone and keeps no state of its own apart from the remembered sign-out handler.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SettingsMainContent(
    onOpenConsent: () -> Unit,
    onOpenDelete: () -> Unit,
    state: SettingsUiState,
    onLanguage: (String) -> Unit,
    colors: ColorScheme,
    onChannel: (ChannelOption, Boolean) -> Unit,
    onQuietHours: (QuietHours) -> Unit,
    confirmSignOut: MutableState<Boolean>
) {
    SectionLabel(stringResource(R.string.settings_language))
    // FlowRow wraps the language chips onto further lines when they do not fit, with 8dp between
    // chips and between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = SettingsLanguageContent(
            state = state,
            onLanguage = onLanguage,
        ),
    )

    SectionLabel(stringResource(R.string.settings_reminders))
    AppCard(content = SettingsChannelContent(colors, state, onChannel))
    // Warn when every reminder channel is switched off
    if (ChannelOption.entries.none { state.channelsEnabled[it.wire] == true }) {
        // A channel whose wire key is missing from channelsEnabled counts as off, because null ==
        // true is false; with an empty map the warning banner shows.
        Spacer(Modifier.height(8.dp))
        InfoBanner(BannerKind.WARN, stringResource(R.string.settings_all_channels_off))
    }

    SectionLabel(stringResource(R.string.settings_quiet_hours))
    AppCard(content = SettingsQuietHoursContent(state, colors, onQuietHours))

    SectionLabel(stringResource(R.string.settings_privacy))
    // The whole privacy card is the click target for onOpenConsent.
    AppCard(onClick = onOpenConsent, content = privacyCardContent)

    SectionLabel(stringResource(R.string.settings_account))
    // remember has no keys, so this lambda is created once and keeps writing to the confirmSignOut
    // instance passed on first composition.
    val signOut = remember { { confirmSignOut.value = true } }
    AppCard(onClick = signOut, content = SettingsSignOutContent(colors))

    Spacer(Modifier.height(12.dp))
    // Deletion sits in its own card 12dp below sign-out, with colors.error passed to its row.
    AppCard(
        onClick = onOpenDelete,
        content = {
            NavRow(
                Icons.Filled.DeleteForever,
                stringResource(R.string.delete_title),
                colors.error,
            )
        },
    )
    Spacer(Modifier.height(24.dp))
}

/** One chip per supported language, labelled in its own script; the current language is selected. */
@OptIn(ExperimentalLayoutApi::class)
internal fun SettingsLanguageContent(
    state: SettingsUiState,
    onLanguage: (String) -> Unit,
): @Composable FlowRowScope.() -> Unit = {
    for (option in state.supportedLanguages) {
        // A chip is selected only when its tag equals state.language exactly; tapping any chip,
        // including the selected one, reports its tag through onLanguage.
        FilterChip(
            selected = option.tag == state.language,
            onClick = { onLanguage(option.tag) },
            label = { Text(option.nativeName) },
        )
    }
}

/** The reminder-channel card content, drawn by [ChannelOptionsContent]. */
internal fun SettingsChannelContent(
    colors: ColorScheme,
    state: SettingsUiState,
    onChannel: (ChannelOption, Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = { with(ChannelOptionsContent(colors, state, onChannel)) { invoke() } }

/** The quiet-hours card content, drawn by [QuietHoursContent]. */
internal fun SettingsQuietHoursContent(
    state: SettingsUiState,
    colors: ColorScheme,
    onQuietHours: (QuietHours) -> Unit,
): @Composable ColumnScope.() -> Unit = { with(QuietHoursContent(state, colors, onQuietHours)) { invoke() } }

/** The sign-out card content, drawn by [SignOutContent]. */
internal fun SettingsSignOutContent(colors: ColorScheme): @Composable ColumnScope.() -> Unit =
    { with(SignOutContent(colors)) { invoke() } }

/** The privacy card content: the row that opens the consent screen. */
internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
    NavRow(Icons.Filled.Shield, stringResource(R.string.settings_consent_row))
}
