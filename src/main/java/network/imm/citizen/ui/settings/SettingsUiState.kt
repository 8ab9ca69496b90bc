package network.imm.citizen.ui.settings

/** Immutable settings screen state. */
data class SettingsUiState(
    val language: String = "en",
    val supportedLanguages: List<LanguageOption> = emptyList(),
    val channelsEnabled: Map<String, Boolean> = emptyMap(),
    val quietHours: QuietHours = DEFAULT_QUIET_HOURS,
    val consentRecorded: Boolean = false,
    /** The notice version the current consent is anchored to; empty until consent is recorded. */
    val noticeVersion: String = "",
    /** Language the consented notice was shown in; empty until consent is recorded. */
    val consentLanguage: String = "",
    val withdrawing: Boolean = false,
    val withdrawResult: WithdrawResultUi? = null,
    val error: String? = null,
)
