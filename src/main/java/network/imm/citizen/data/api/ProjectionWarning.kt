/*
 * Holds one warning decoded by kotlinx.serialization; the JSON key message_key fills messageKey.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class ProjectionWarning(
    val id: String = "",
    val severity: String = "",
    @SerialName("message_key") val messageKey: String = "",
    val source: String? = null
)
