/*
 * Keeps the settings screen's state in one StateFlow, seeded once from NotifyPrefs and SecurePrefs
 * when the ViewModel is built. Each setter writes to its store first and then replaces the state
 * with a copied value, so the UI only ever sees whole snapshots. Withdrawal runs in viewModelScope
 * through WithdrawConsentAction, and the withdrawing flag guards against overlapping requests. The
 * factory function builds the ViewModel by hand from the same arguments.
 */
package network.imm.citizen.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import network.imm.citizen.data.repo.SecurePrefs

class SettingsViewModel(
    private val notifyPrefs: NotifyPrefs,
    private val securePrefs: SecurePrefs,
    private val withdrawAction: WithdrawConsentAction,
    initialLanguage: String,
    supportedTags: List<String>,
    private val persistLanguage: (String) -> Unit,
) : ViewModel() {

    /**
     * Each supported tag is matched against LANGUAGES. A tag with no match, such as "xx", is
     * listed with "xx" as its own native name. Null consent version and language from SecurePrefs
     * become empty strings.
     */
    private val _state = MutableStateFlow(
        SettingsUiState(
            language = initialLanguage,
            supportedLanguages = supportedTags.map { tag ->
                LANGUAGES.firstOrNull { it.tag == tag } ?: LanguageOption(tag = tag, nativeName = tag)
            },
            channelsEnabled = ChannelOption.entries.associate { it.wire to notifyPrefs.channelEnabled(it.wire) },
            quietHours = QuietHours(notifyPrefs.quietStartMinute, notifyPrefs.quietEndMinute),
            consentRecorded = securePrefs.consentRecorded,
            noticeVersion = securePrefs.consentNoticeVersion.orEmpty(),
            consentLanguage = securePrefs.consentLanguage.orEmpty(),
        ),
    )
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /** Persist a new language tag and reflect it in the state. */
    fun setLanguage(tag: String) {
        // The tag is persisted before the state changes. If persistLanguage throws, the state
        // keeps the old language.
        persistLanguage(tag)
        _state.value = _state.value.copy(language = tag)
    }

    fun setChannelEnabled(channel: ChannelOption, enabled: Boolean) {
        notifyPrefs.setChannelEnabled(channel.wire, enabled)
        // Adding a pair to the map replaces the entry for that wire key, or adds it if the key is
        // absent.
        _state.value = _state.value.copy(
            channelsEnabled = _state.value.channelsEnabled + (channel.wire to enabled),
        )
    }

    fun setQuietHours(q: QuietHours) {
        notifyPrefs.quietStartMinute = q.startMinute
        notifyPrefs.quietEndMinute = q.endMinute
        _state.value = _state.value.copy(quietHours = q)
    }

    /**
     * Record the withdrawal of [purposes]. Does nothing while a withdrawal is in
     * flight or when [purposes] is empty. A failed request changes nothing and
     * surfaces a plain-language error.
     */
    fun withdraw(purposes: List<String>) {
        // Returns without touching the state while a request is already running or when there is
        // nothing to withdraw.
        if (_state.value.withdrawing || purposes.isEmpty()) return
        // Clears any earlier error so a retry starts clean.
        _state.value = _state.value.copy(withdrawing = true, error = null)
        viewModelScope.launch {
            try {
                val result = withdrawAction.withdraw(purposes)
                _state.value = _state.value.copy(withdrawing = false, withdrawResult = result)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    withdrawing = false,
                    error = "The withdrawal could not be recorded. Nothing has been withdrawn yet — reconnect and try again.",
                )
            }
        }
    }

    /**
     * Clears only the result. A pending error stays in the state.
     */
    fun dismissWithdrawResult() {
        _state.value = _state.value.copy(withdrawResult = null)
    }
}

/** Manual [ViewModelProvider.Factory] for [SettingsViewModel]. */
fun settingsViewModelFactory(
    notifyPrefs: NotifyPrefs,
    securePrefs: SecurePrefs,
    withdrawAction: WithdrawConsentAction,
    initialLanguage: String,
    supportedTags: List<String>,
    persistLanguage: (String) -> Unit,
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // create ignores modelClass and always returns a SettingsViewModel, cast unchecked to T.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SettingsViewModel(notifyPrefs, securePrefs, withdrawAction, initialLanguage, supportedTags, persistLanguage) as T
}
