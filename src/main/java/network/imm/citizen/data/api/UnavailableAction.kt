package network.imm.citizen.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Unavailable action item. Each field also accepts its TitleCase key
 * (Action / Severity / Task) through @JsonNames; missing fields fall back
 * to empty strings.
 */
@Serializable
data class UnavailableAction(
    @JsonNames("Action") val action: String = "",
    @JsonNames("Severity") val severity: String = "",
    @JsonNames("Task") val task: String = "",
)
