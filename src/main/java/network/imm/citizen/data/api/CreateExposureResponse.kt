package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server response to creating an exposure report.
 */
@Serializable
data class CreateExposureResponse(
    @SerialName("exposure_id") val exposureId: String,
    val category: String = "",
    @SerialName("immediate_guidance") val immediateGuidance: List<GuidanceStep> = emptyList(),
    @SerialName("nearest_facilities") val nearestFacilities: List<FacilitySummary> = emptyList(),
)
