/*
 * Holds the JSON body of a share-token mint request, with two fields renamed to snake_case keys.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The preauthorise_minutes value is optional; when omitted it is null.
 */
@Serializable
data class MintShareTokenRequest(
    @SerialName("beneficiary_id") val beneficiaryId: String,
    val scope: List<String>,
    val purpose: String,
    @SerialName("preauthorise_minutes") val preauthoriseMinutes: Int? = null,
)
