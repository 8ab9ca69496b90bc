package network.imm.citizen.ui.settings

/** Which settings page is showing. */
enum class SettingsSection { MAIN, CONSENT, DELETE }
