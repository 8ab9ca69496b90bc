/*
 * Carries one next-step item decoded from JSON, where only kind is required and any absent field
 * falls back to its default.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON date in due_on is read through CivilDateSerializer.
 */
@Serializable
data class NextAction(
    val kind: String,
    @SerialName("course_id") val courseId: String? = null,
    @SerialName("dose_id") val doseId: String? = null,
    @SerialName("due_on") @Serializable(with = CivilDateSerializer::class) val dueOn: CivilDate? = null,
    val criticality: String? = null,
    @SerialName("message_key") val messageKey: String = "",
)
