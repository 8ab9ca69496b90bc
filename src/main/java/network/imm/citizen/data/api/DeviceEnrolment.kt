package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Device enrolment payload.
 */
@Serializable
data class DeviceEnrolment(
    val platform: String,
    @SerialName("public_key")
    val publicKey: String,
    @SerialName("share_seed_hash")
    val shareSeedHash: String,
    @SerialName("push_token")
    val pushToken: String? = null,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("os_version")
    val osVersion: String,
)
