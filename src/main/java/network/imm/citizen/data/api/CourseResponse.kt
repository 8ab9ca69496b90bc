/*
 * Decoded course payload: course and as_of date are required, while projection and exposure become
 * null when the JSON omits them.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CourseResponse(
    val course: CourseCard,
    val projection: Projection? = null,
    val exposure: ExposureSummary? = null,
    @SerialName("as_of") @Serializable(with = CivilDateSerializer::class) val asOf: CivilDate,
)
