package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Provenance block.
 * All fields use [SerialName]-bound snake_case names on the wire;
 * every field has a default so a partial response still parses.
 *
 * `computed_as_of` maps to [CivilDate], bridged via [CivilDateSerializer].
 */
@Serializable
data class Provenance(
    @SerialName("protocol_id") val protocolId: String = "",
    @SerialName("protocol_version") val protocolVersion: Int = 0,
    @SerialName("engine_version") val engineVersion: String = "",
    @SerialName("attr_schema") val attrSchema: String = "",
    @SerialName("calendar_tz") val calendarTz: String = "",
    @SerialName("inputs_hash") val inputsHash: String = "",
    @SerialName("rules_fired") val rulesFired: List<String> = emptyList(),
    @SerialName("computed_as_of") @Serializable(with = CivilDateSerializer::class) val computedAsOf: CivilDate? = null,
)
