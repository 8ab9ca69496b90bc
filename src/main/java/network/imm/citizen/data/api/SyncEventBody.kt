/*
 * One sync event for JSON; the payload stays an untyped JsonObject, unchecked by this class.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncEventBody(
    @SerialName("event_id") val eventId: String,
    val type: String,
    val payload: JsonObject,
)
