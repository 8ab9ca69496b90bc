/*
 * Serializable projection result grouping scheduled doses, requirements and warnings with a
 * provisional flag and optional provenance.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON with absent keys decodes to empty lists, false or null.
 */
@Serializable
data class Projection(
    val doses: List<ScheduledDose> = emptyList(),
    val requirements: List<Requirement> = emptyList(),
    val warnings: List<ProjectionWarning> = emptyList(),
    @SerialName("unmatched_events")
    val unmatchedEvents: List<String> = emptyList(),
    val provisional: Boolean = false,
    val provenance: Provenance? = null,
)
