/*
 * Holds one facility record decoded by kotlinx.serialization from snake_case JSON keys.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only facility_id must be present; absent keys take their defaults, and rigUpdatedAt becomes
 * null.
 */
@Serializable
data class FacilitySummary(
    @SerialName("facility_id") val facilityId: String,
    @SerialName("name") val name: String = "",
    @SerialName("district") val district: String = "",
    @SerialName("has_rig") val hasRig: Boolean = false,
    @SerialName("rig_updated_at") val rigUpdatedAt: String? = null,
    @SerialName("distance_km") val distanceKm: Double = 0.0,
)
