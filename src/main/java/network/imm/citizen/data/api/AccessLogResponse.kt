package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of the access log, newest first; [nextCursor] fetches the earlier page while [hasMore].
 */
@Serializable
data class AccessLogResponse(
    val accesses: List<AccessEntry> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
