/*
 * Holds one course's summary, decoded from snake_case JSON keys, with its protocol, state, start
 * anchor and dose counts.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only course_id must be present when decoding; any other absent key takes its default, and
 * course_anchor stays null unless given, when CivilDateSerializer parses it.
 */
@Serializable
data class CourseCard(
    @SerialName("course_id") val courseId: String,
    @SerialName("protocol_id") val protocolId: String = "",
    @SerialName("protocol_version") val protocolVersion: Int = 0,
    val title: String = "",
    val state: String = "",
    val criticality: String = "",
    val provisional: Boolean = false,
    @SerialName("course_anchor") @Serializable(with = CivilDateSerializer::class)
    val courseAnchor: CivilDate? = null,
    @SerialName("doses_given") val dosesGiven: Int = 0,
    @SerialName("doses_total") val dosesTotal: Int = 0,
)
