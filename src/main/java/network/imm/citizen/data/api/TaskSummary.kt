/*
 * Serializable task summary that maps the snake_case JSON keys; only task_id is required, and
 * every other field defaults to an empty string.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskSummary(
    @SerialName("task_id") val taskId: String,
    val kind: String = "",
    val severity: String = "",
    val title: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
