package network.imm.citizen.ui.bite

/**
 * One source of truth for the bite flow, from the [BiteStep.WASH] first-aid
 * step through to [BiteStep.DONE].
 */
data class BiteUiState(
    val step: BiteStep = BiteStep.WASH,
    val form: BiteForm = BiteForm(),
    val submitting: Boolean = false,
    val exposureId: String? = null,
    val facilities: List<FacilityUi> = emptyList(),
    val facilitiesUnavailable: Boolean = false,
    val queuedOffline: Boolean = false,
    /** Days before today the first dose was given; 0 = today. */
    val firstDoseDaysAgo: Int = 0,
    val facilityFreeText: String = "",
    /** Non-null once the course has started. */
    val courseId: String? = null,
    val error: String? = null,
)
