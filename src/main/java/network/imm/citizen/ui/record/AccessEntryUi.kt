package network.imm.citizen.ui.record

/** Presentation row for an access-log entry. */
data class AccessEntryUi(
    val at: String,
    val actorLabel: String,
    val facilityName: String?,
    val purposeDisplay: String,
    val legalBasisDisplay: String,
    val viaDisplay: String,
    val denied: Boolean,
)
