/*
 * Describes one access record read with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, leaving empty strings or
 * lists.
 */
@Serializable data class AccessEntry(
    val at: String = "",
    @SerialName("actor_label") val actorLabel: String = "",
    // Optional facility name.
    @SerialName("facility_name") val facilityName: String? = null,
    val purpose: String = "",
    @SerialName("legal_basis") val legalBasis: String = "",
    val scope: List<String> = emptyList(),
    val via: String = "",
    val outcome: String = "",
)
