/*
 * Serializable payload that sends a code for a challenge id, optionally with a device enrolment.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * challengeId is serialized under the key challenge_id, and device defaults to null when it is
 * omitted.
 */
@Serializable
data class OtpVerify(
    @SerialName("challenge_id") val challengeId: String,
    val code: String,
    val device: DeviceEnrolment? = null,
)
