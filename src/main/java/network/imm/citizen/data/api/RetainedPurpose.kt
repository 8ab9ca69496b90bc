package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single retained-data purpose: why a given piece of personal data is kept,
 * and on what legal basis.
 */
@Serializable
data class RetainedPurpose(
    val purpose: String,
    @SerialName("legal_basis") val legalBasis: String,
    val explanation: String,
)
