package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// A dosing requirement as delivered by the API. Only `id` is mandatory;
/// every other field falls back to an empty or null default when absent.
@Serializable
data class Requirement(
    val id: String,
    val kind: String = "",
    val state: String = "",
    val dosing: List<ComputedDose> = emptyList(),
    val administration: String? = null,
    @SerialName("due_by") @Serializable(with = CivilDateSerializer::class) val dueBy: CivilDate? = null,
    val reason: String? = null,
    @SerialName("fulfilled_by") val fulfilledBy: String? = null,
    @SerialName("if_unavailable") val ifUnavailable: UnavailableAction? = null,
)
