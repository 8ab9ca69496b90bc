/*
 * Holds a dose result for one product: units per kilogram, weight, total units and a capped flag.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent fields decode to empty or zero values.
 */
@Serializable
data class ComputedDose(
    val product: String = "",
    @SerialName("iu_per_kg") val iuPerKg: Double = 0.0,
    @SerialName("weight_kg") val weightKg: Double = 0.0,
    @SerialName("total_iu") val totalIu: Double = 0.0,
    val capped: Boolean = false,
)
