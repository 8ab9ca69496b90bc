/*
 * Holds a decoded withdrawal reply; only withdrawn_at is required, and a missing retained_purposes
 * or safety_task_id becomes an empty list or null.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WithdrawConsentResponse(
    @SerialName("withdrawn_at") val withdrawnAt: String,
    @SerialName("retained_purposes") val retainedPurposes: List<RetainedPurpose> = emptyList(),
    @SerialName("safety_task_id") val safetyTaskId: String? = null,
)
