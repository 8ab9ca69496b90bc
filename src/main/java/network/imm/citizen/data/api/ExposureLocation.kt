/*
 * JSON model of an exposure's coordinates; a missing accuracy_m decodes as 0.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExposureLocation(
    val lat: Double,
    val lng: Double,
    @SerialName("accuracy_m") val accuracyM: Int = 0,
)
