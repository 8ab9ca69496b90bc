@file:JvmName("SettingsViewModelKt")

package network.imm.citizen.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import network.imm.citizen.data.repo.SecurePrefs

/** Manual [ViewModelProvider.Factory] for [SettingsViewModel]. */
fun settingsViewModelFactory(
    notifyPrefs: NotifyPrefs,
    securePrefs: SecurePrefs,
    withdrawAction: WithdrawConsentAction,
    initialLanguage: String,
    supportedTags: List<String>,
    persistLanguage: (String) -> Unit,
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // modelClass is ignored: this factory always builds a SettingsViewModel, so the unchecked cast
    // holds only when that class is requested.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SettingsViewModel(notifyPrefs, securePrefs, withdrawAction, initialLanguage, supportedTags, persistLanguage) as T
}
