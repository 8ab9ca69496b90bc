/*
 * Builds the settings area in Compose. SettingsRoute reads the view model's state flow and keeps a
 * local section value that picks the main menu, the consent screen or the deletion screen. Each
 * sub-screen gets an onBack lambda that sets the section back to MAIN. Consent withdrawal runs
 * from checkbox selection, through a confirm dialog, to viewModel.withdraw. While the state holds
 * a withdrawResult, the consent section shows the result screen instead; Done clears the result
 * and returns to the menu. Sign-out and deletion are gated by a dialog and a typed word, then call
 * callbacks supplied by the caller.
 */
package network.imm.citizen.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import network.imm.citizen.R
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.DangerButton
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.PrimaryButton
import network.imm.citizen.ui.kit.ScreenScaffold
import network.imm.citizen.ui.kit.SecondaryButton
import network.imm.citizen.ui.kit.SectionLabel
import network.imm.citizen.ui.kit.StepperButton

/**
 * Settings hub. Three screens in one nav area, switched by local section state:
 * the main menu (notifications, language, consent, account deletion, sign-out),
 * the consent management screen (selective withdrawal + result display),
 * and the deletion request flow.
 */
@Composable
fun SettingsRoute(
    viewModel: SettingsViewModel,
    onRequestAccountDeletion: () -> Unit,
    onSignOut: () -> Unit = {},
    pendingOps: Int = 0,
    onLanguageChanged: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this route on every emission. The same uiState feeds both the main
    // menu and the consent screen, so withdrawal progress, errors and results reach them without
    // extra wiring.
    val uiState by viewModel.state.collectAsState()
    // The section lives only in this composable. Nothing outside can switch screens; the
    // sub-screens return by setting it to MAIN through their onBack lambdas.
    var section by remember { mutableStateOf(SettingsSection.MAIN) }

    when (section) {
        SettingsSection.MAIN -> {
            // The callbacks are wrapped in remember, keyed on the objects they close over, so
            // SettingsMain gets the same lambda instances across recompositions unless viewModel
            // or onLanguageChanged changes.
            SettingsMain(
                state = uiState,
                onLanguageChange = remember(viewModel, onLanguageChanged) {
                    { tag: String ->
                        viewModel.setLanguage(tag)
                        // Runs after setLanguage, so by the time the caller is told about a
                        // language change, the view model has already received the new tag.
                        onLanguageChanged()
                    }
                },
                onChannelChange = remember(viewModel) { viewModel::setChannelEnabled },
                onQuietHoursChange = remember(viewModel) { viewModel::setQuietHours },
                onConsentClick = remember { { section = SettingsSection.CONSENT } },
                onDeleteClick = remember { { section = SettingsSection.DELETE } },
                onSignOut = onSignOut,
                pendingOps = pendingOps,
                modifier = modifier,
            )
        }
        // While uiState carries a withdrawResult, this branch renders the result screen rather
        // than the purpose list; see ConsentScreen.
        SettingsSection.CONSENT -> ConsentScreen(
            state = uiState,
            onWithdraw = remember(viewModel) { viewModel::withdraw },
            onDismissResult = remember(viewModel) { viewModel::dismissWithdrawResult },
            onBack = remember { { section = SettingsSection.MAIN } },
            modifier = modifier,
        )
        // onConfirm is the caller's callback passed through unchanged. This route does not change
        // the section after confirmation; what happens next is up to the caller.
        SettingsSection.DELETE -> DeleteAccountScreen(
            onConfirm = onRequestAccountDeletion,
            onBack = remember { { section = SettingsSection.MAIN } },
            modifier = modifier,
        )
    }
}

@Composable
private fun SettingsMain(
    state: SettingsUiState,
    onLanguageChange: (String) -> Unit,
    onChannelChange: (ChannelOption, Boolean) -> Unit,
    onQuietHoursChange: (QuietHours) -> Unit,
    onConsentClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onSignOut: () -> Unit,
    pendingOps: Int,
    modifier: Modifier = Modifier,
) {
    val c = MaterialTheme.colorScheme
    // The MutableState object itself, not its value, is handed to SettingsMainContent. The
    // delegated var on the next line reads and writes that same object, so setting it to true
    // there shows the dialog below.
    val confirmSignOutState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmSignOutState
    ScreenScaffold(title = stringResource(R.string.settings_title), modifier = modifier) {
        // pendingOps and onSignOut are not passed to the content; they are used only by the
        // sign-out dialog drawn after the scaffold.
        SettingsMainContent(
            onOpenConsent = onConsentClick,
            onOpenDelete = onDeleteClick,
            state = state,
            onLanguage = onLanguageChange,
            colors = c,
            onChannel = onChannelChange,
            onQuietHours = onQuietHoursChange,
            confirmSignOut = confirmSignOutState,
        )
    }

    // The dialog is composed outside ScreenScaffold and exists only while the flag is true.
    // Dismissing, cancelling and confirming all set the flag back to false.
    if (confirmSignOut) {
        val dismissPrompt = remember { { confirmSignOut = false } }
        AlertDialog(
            onDismissRequest = dismissPrompt,
            confirmButton = {
                val confirmSignOutClick = remember(onSignOut) {
                    {
                        // The flag is cleared before onSignOut runs, so the dialog closes even if
                        // the caller keeps this screen in place.
                        confirmSignOut = false
                        onSignOut()
                    }
                }
                TextButton(onClick = confirmSignOutClick) {
                    Text(stringResource(R.string.settings_sign_out))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.sign_out_confirm_title)) },
            text = {
                Text(
                    if (pendingOps > 0) {
                        // A positive count picks the plural warning and also formats the count
                        // into it; for example, pendingOps = 3 selects the plural form for 3 and
                        // fills in 3. Zero or a negative count falls back to the plain
                        // confirmation body.
                        pluralStringResource(R.plurals.sign_out_pending_warning, pendingOps, pendingOps)
                    } else {
                        stringResource(R.string.sign_out_confirm_body)
                    },
                )
            },
        )
    }
}

/**
 * A full-width row at least 32 dp tall, holding a leading icon, a weighted label and a trailing
 * chevron. The icon always takes labelColor. The label uses labelColor only when it equals the
 * theme's error colour; any other labelColor leaves the label in onSurface.
 */
@Composable
internal fun NavRow(
    icon: ImageVector,
    label: String,
    labelColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = labelColor, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (labelColor == MaterialTheme.colorScheme.error) labelColor else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Because this when is an expression over the enum with no else branch, adding a ChannelOption
 * value will not compile until it gets an icon here.
 */
internal fun channelIcon(ch: ChannelOption) =
    when (ch) {
        ChannelOption.PUSH -> Icons.Filled.Notifications
        ChannelOption.SMS -> Icons.Filled.Sms
        ChannelOption.WHATSAPP -> Icons.AutoMirrored.Filled.Chat
    }

// Steps by one hour, wrapping around midnight.
@Composable
internal fun HourStepper(label: String, minute: Int, onMinuteChange: (Int) -> Unit) {
    // minute is treated as a minute of the day; each button reports the stepped value through
    // onMinuteChange and never changes minute itself, so the caller must feed the new value back
    // in.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // The time stands above its two buttons, so two steppers fit side by side on a 360 dp phone.
        Text(formatMinuteOfDay(minute), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 1440 is added before subtracting 60 because Kotlin's % keeps the sign of the
            // dividend. With minute = 20, 20 + 1440 - 60 = 1400, and 1400 % 1440 = 1400 (23:20);
            // without the 1440, -40 % 1440 would stay -40. The result falls in 0..1439 for any
            // non-negative minute.
            StepperButton(Icons.Filled.Remove, remember(onMinuteChange, minute) { { onMinuteChange(((minute + 1440 - 60) % 1440)) } })
            // Wraps past midnight, e.g. 1410 + 60 = 1470 and 1470 % 1440 = 30 (00:30). Keying on
            // minute rebuilds the lambda so it never steps from a stale value.
            StepperButton(Icons.Filled.Add, remember(onMinuteChange, minute) { { onMinuteChange((minute + 60) % 1440) } })
        }
    }
}

// ----- consent -----

@Composable
private fun ConsentScreen(
    state: SettingsUiState,
    onWithdraw: (List<String>) -> Unit,
    onDismissResult: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val result = state.withdrawResult
    // When a result exists, the early return means the remember calls below are not made. Their
    // selection and dialog state then leave the composition, so a later visit starts with nothing
    // selected.
    if (result != null) {
        WithdrawResultScreen(
            result = result,
            onDone = remember(onDismissResult, onBack) {
                {
                    // The result is dismissed before going back. If only onBack ran,
                    // withdrawResult would stay set, and the next visit to this section would open
                    // straight onto the old result.
                    onDismissResult()
                    onBack()
                }
            },
            modifier = modifier,
        )
        return
    }

    val c = MaterialTheme.colorScheme
    var selected by remember { mutableStateOf(setOf<String>()) }
    var confirming by remember { mutableStateOf(false) }

    ScreenScaffold(
        title = stringResource(R.string.consent_title),
        subtitle = when {
            // The subtitle is omitted when there is no notice version. When a consent language is
            // also present, the language variant is used; otherwise only the version is formatted
            // into the line.
            state.noticeVersion.isEmpty() -> null
            state.consentLanguage.isNotEmpty() ->
                stringResource(R.string.consent_notice_line_lang, state.noticeVersion, state.consentLanguage)
            else ->
                stringResource(R.string.consent_notice_line, state.noticeVersion)
        },
        onBack = onBack,
        modifier = modifier,
    ) {
        // One card per PURPOSES entry. Purposes that are not withdrawable get a shield icon and no
        // checkbox, so their codes can never enter selected.
        for (p in PURPOSES) {
            AppCard(modifier = Modifier.padding(vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    if (!p.withdrawable) {
                        Icon(
                            Icons.Filled.Shield,
                            contentDescription = null,
                            modifier = Modifier.padding(top = 2.dp, end = 10.dp),
                            tint = c.onSurfaceVariant,
                        )
                    } else {
                        val checked = p.code in selected
                        // The lambda is remembered without selected as a key. This is fine because
                        // selected is read through its state delegate when the box is clicked, not
                        // copied when the lambda is built. A click removes the code if present,
                        // otherwise adds it.
                        val togglePurpose = remember(p.code, p.withdrawable) {
                            {
                                if (p.withdrawable) {
                                    selected = if (p.code in selected) selected - p.code else selected + p.code
                                }
                            }
                        }
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { togglePurpose() },
                            enabled = p.withdrawable,
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(p.titleRes),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            stringResource(p.plainRes),
                            modifier = Modifier.padding(top = 2.dp),
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        p.continuesNoteRes?.let {
                            Text(stringResource(it), color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(4.dp))
                        // For withdrawable purposes, the status line depends on the single
                        // consentRecorded flag. Every withdrawable card therefore shows the same
                        // status, whatever is currently ticked.
                        Text(
                            when {
                                !p.withdrawable -> stringResource(R.string.consent_section_required)
                                state.consentRecorded -> stringResource(R.string.consent_status_on)
                                else -> stringResource(R.string.consent_not_granted)
                            },
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // Any error in the state shows as a warning banner under the list. It stays until the
        // state's error becomes null.
        state.error?.let {
            Spacer(Modifier.height(8.dp))
            InfoBanner(BannerKind.WARN, it)
        }

        Spacer(Modifier.height(24.dp))
        // The progress bar and the disabled button below both follow state.withdrawing. This
        // blocks a second withdrawal from being started while one is running.
        if (state.withdrawing) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            )
        }
        // This button only opens the confirm dialog. Nothing is sent until the dialog's confirm
        // action is pressed.
        DangerButton(
            text = stringResource(R.string.consent_withdraw_selected),
            onClick = remember { { confirming = true } },
            enabled = selected.isNotEmpty() && !state.withdrawing,
        )
        Spacer(Modifier.height(24.dp))
    }

    if (confirming) {
        val closeConfirm = remember { { confirming = false } }
        AlertDialog(
            onDismissRequest = closeConfirm,
            confirmButton = {
                DangerButton(
                    text = stringResource(R.string.consent_confirm_action),
                    onClick = remember(onWithdraw) {
                        {
                            confirming = false
                            // The dialog is closed first, then the current selection is read
                            // through its state and passed on as a list. The selection is not
                            // cleared here; the result screen replaces this view once the state
                            // carries withdrawResult.
                            onWithdraw(selected.toList())
                        }
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = closeConfirm) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.consent_confirm_title)) },
            text = { Text(stringResource(R.string.consent_confirm_body)) },
        )
    }
}

/**
 * No onBack is passed to this scaffold, unlike the other sub-screens; the Done button is the exit
 * this code provides. result.withdrawnAt is formatted into the subtitle as given.
 */
@Composable
private fun WithdrawResultScreen(result: WithdrawResultUi, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    ScreenScaffold(
        title = stringResource(R.string.consent_result_title),
        subtitle = stringResource(R.string.consent_recorded, result.withdrawnAt),
        modifier = modifier,
    ) {
        // The heading and cards appear only when at least one purpose was kept.
        if (result.retained.isNotEmpty()) {
            SectionLabel(stringResource(R.string.consent_continues_heading))
            for (r in result.retained) {
                AppCard(modifier = Modifier.padding(vertical = 6.dp)) {
                    // Each retained entry is drawn by WithdrawResultContent, which receives the
                    // current colour scheme.
                    WithdrawResultContent(r, c)
                }
            }
        }
        // The info banner is shown only when the result reports that a safety task was created; it
        // is independent of whether any purposes were retained.
        if (result.safetyTaskCreated) {
            Spacer(Modifier.height(12.dp))
            InfoBanner(BannerKind.INFO, stringResource(R.string.consent_safety_task))
        }
        Spacer(Modifier.height(24.dp))
        PrimaryButton(stringResource(R.string.action_done), onDone)
        Spacer(Modifier.height(24.dp))
    }
}

// ----- account deletion -----

@Composable
private fun DeleteAccountScreen(onConfirm: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    // The typed text is local to this screen, so it starts empty each time the DELETE section is
    // entered.
    var typed by remember { mutableStateOf("") }
    ScreenScaffold(
        title = stringResource(R.string.delete_title),
        onBack = onBack,
        modifier = modifier,
    ) {
        AppCard {
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    tint = c.error,
                    modifier = Modifier.padding(top = 1.dp, end = 10.dp),
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Each DELETE_POINTS entry is a string resource shown as its own line, in list
                    // order, beside a single warning icon.
                    for (point in DELETE_POINTS) {
                        Text(
                            stringResource(point),
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The label formats DELETE_CONFIRM_WORD into the prompt. The button below compares the
        // trimmed input with that word using ==, so spaces around the input are ignored, but the
        // match is otherwise exact and case-sensitive.
        OutlinedTextField(
            value = typed,
            onValueChange = remember { { typed = it } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.delete_confirm_prompt, DELETE_CONFIRM_WORD)) },
            shape = MaterialTheme.shapes.small,
        )
        // Pressing the enabled button calls onConfirm directly. Nothing here clears typed or
        // changes the section afterwards.
        Spacer(Modifier.height(16.dp))
        // Enabled only once the user has typed the confirmation word.
        DangerButton(
            text = stringResource(R.string.delete_confirm_action),
            onClick = onConfirm,
            enabled = typed.trim() == DELETE_CONFIRM_WORD,
        )
        Spacer(Modifier.height(8.dp))
        // Cancel uses the same onBack as the scaffold's back action, returning the route to MAIN.
        SecondaryButton(stringResource(R.string.action_cancel), onBack)
        Spacer(Modifier.height(24.dp))
    }
}
