/*
 * Serializable exposure record whose snake_case JSON keys map onto Kotlin properties.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent category decodes as empty text, and absent species as null.
 */
@Serializable
data class ExposureSummary(
    @SerialName("exposure_id") val exposureId: String,
    @SerialName("occurred_on") @Serializable(with = CivilDateSerializer::class) val occurredOn: CivilDate,
    val category: String = "",
    val species: String? = null,
)
