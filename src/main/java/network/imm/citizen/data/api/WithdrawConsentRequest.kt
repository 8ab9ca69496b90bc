package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

/**
 * Request body for withdrawing consent. `purposes` defaults to an empty
 * list and `reason` is optional.
 */
@Serializable
data class WithdrawConsentRequest(
    val purposes: List<String> = emptyList(),
    val reason: String? = null,
)
