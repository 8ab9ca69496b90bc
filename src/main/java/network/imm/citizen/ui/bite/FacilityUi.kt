package network.imm.citizen.ui.bite

/** A nearby facility, shaped for the list. Distance is null when not known. */
data class FacilityUi(
    val facilityId: String,
    val name: String,
    val district: String,
    val distanceKm: Double?,
    val rigReported: Boolean,
    val rigUpdated: String?,
    /** Contact phone, when known. */
    val phone: String? = null,
)
