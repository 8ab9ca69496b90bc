/*
 * Request body pairing a device id, sent as device_id, with its list of events.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    @SerialName("device_id") val deviceId: String,
    val events: List<SyncEventBody>,
)
