package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a course. Only the beneficiary is required.
 */
@Serializable
data class CreateCourseRequest(
    @SerialName("beneficiary_id") val beneficiaryId: String,
    @SerialName("exposure_id") val exposureId: String? = null,
    @SerialName("protocol_id") val protocolId: String? = null,
    @SerialName("self_report") val selfReport: SelfReport? = null,
    @SerialName("first_dose") val firstDose: RecordDoseRequest? = null,
)
