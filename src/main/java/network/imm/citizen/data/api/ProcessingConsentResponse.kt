/*
 * Carries the reply to a processing-consent request; a missing granted_at decodes as an empty
 * string.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProcessingConsentResponse(
    @SerialName("consent_id") val consentId: String,
    @SerialName("granted_at") val grantedAt: String = "",
)
