/*
 * Describes a sync conflict payload decoded with kotlinx.serialization.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only event_id is required; absent fields decode to empty strings or null.
 */
@Serializable
data class SyncConflictBody(
    @SerialName("event_id") val eventId: String,
    val reason: String = "",
    @SerialName("task_id") val taskId: String = "",
    val detail: String? = null,
)
