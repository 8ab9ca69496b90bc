/*
 * JSON model of an exposure's animal: species and ownership required, both flags optional,
 * defaulting to null.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExposureAnimal(
    val species: String,
    val ownership: String,
    val provoked: Boolean? = null,
    @SerialName("available_for_observation") val availableForObservation: Boolean? = null,
)
