/*
 * Serializable request body for creating an exposure record, where snake_case JSON keys map to
 * camelCase properties.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted location and reportedVia are left out of the JSON unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class CreateExposureRequest(
    @SerialName("beneficiary_id") val beneficiaryId: String,
    @SerialName("occurred_at") val occurredAt: String,
    val animal: ExposureAnimal,
    val wound: ExposureWound,
    val location: ExposureLocation? = null,
    @SerialName("reported_via") val reportedVia: String = "CITIZEN_APP",
)
