/*
 * Holds a decoded share-token mint response, mapping snake_case JSON keys onto Kotlin fields.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If expires_at or rotate_in_seconds is missing, decoding uses the declared defaults.
 */
@Serializable
data class MintShareTokenResponse(
    @SerialName("token_id") val tokenId: String,
    val payload: String,
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("rotate_in_seconds") val rotateIn: Int = 0,
)
