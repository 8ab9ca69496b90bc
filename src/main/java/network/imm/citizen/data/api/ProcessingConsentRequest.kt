package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Processing-consent request sent by the wallet.
 */
@Serializable
data class ProcessingConsentRequest(
    @SerialName("beneficiary_id") val beneficiaryId: String,
    @SerialName("notice_version") val noticeVersion: String,
    val language: String,
    val purposes: List<String>,
    @SerialName("collected_via") val collectedVia: String,
    /**
     * Optional guardian details; left out of the payload when null.
     */
    @SerialName("guardian_id") val guardianId: String? = null,
    @SerialName("guardian_verification_method") val guardianVerificationMethod: String? = null,
)
