package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Token pair + identity. */
@Serializable
data class Session(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in_seconds") val expiresIn: Int = 0,
    @SerialName("beneficiary_id") val beneficiaryId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("notice_version") val noticeVersion: String = "",
    @SerialName("consent_required") val consentRequired: Boolean = false,
)
