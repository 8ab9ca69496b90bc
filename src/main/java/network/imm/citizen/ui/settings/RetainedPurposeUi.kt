package network.imm.citizen.ui.settings

/** A purpose that is retained through a withdrawal, with its legal basis and explanation. */
data class RetainedPurposeUi(val title: String, val legalBasis: String, val explanation: String)
