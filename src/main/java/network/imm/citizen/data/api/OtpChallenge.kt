/*
 * Decodes a challenge from JSON: challengeId is required, while both second counts default to 0
 * when absent.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpChallenge(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("expires_in_seconds") val expiresIn: Int = 0,
    @SerialName("retry_after_seconds") val retryAfter: Int = 0,
)
