/*
 * Holds one decoded guidance step; only message_key is required, and other keys default.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuidanceStep(
    @SerialName("message_key") val messageKey: String,
    val source: String = "",
    val order: Int = 0,
)
