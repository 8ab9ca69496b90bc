package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

/**
 * The server's error body. Only [code] is required; [field] names the offending input when the
 * server knows it, and [retryable] says whether the same request may succeed later.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String = "",
    val retryable: Boolean = false,
    val field: String? = null,
)
