package network.imm.citizen.ui.record

/** Presentation row for a recorded dose. */
data class DoseRecordUi(
    val eventId: String,
    val displayName: String,
    val vaccineCode: String,
    val administeredOn: String,
    val facilityName: String?,
    val route: String,
    val provenanceTier: Int?,
    val provenanceLabel: String,
    val attested: Boolean,
)
