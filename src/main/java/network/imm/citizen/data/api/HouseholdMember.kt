package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of a household: the [Beneficiary] together with an optional
 * next action and the list of open courses.
 */
@Serializable
data class HouseholdMember(
    val beneficiary: Beneficiary,
    @SerialName("next_action") val nextAction: NextAction? = null,
    @SerialName("open_courses") val openCourses: List<CourseCard> = emptyList(),
)
