/*
 * Holds one scheduled dose as a kotlinx-serializable record, mapping snake_case JSON keys to
 * properties and reading every date field through CivilDateSerializer.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only doseId and due have no default, so decoding fails without them. due has no SerialName and
 * uses the key "due". Other absent keys decode as null, an empty string, zero sites or false.
 */
@Serializable
data class ScheduledDose(
    @SerialName("dose_id") val doseId: String,
    @SerialName("label") val label: String? = null,
    @Serializable(with = CivilDateSerializer::class) val due: CivilDate,
    @SerialName("nominal_due") @Serializable(with = CivilDateSerializer::class) val nominalDue: CivilDate? = null,
    @SerialName("window_start") @Serializable(with = CivilDateSerializer::class) val windowStart: CivilDate? = null,
    @SerialName("window_end") @Serializable(with = CivilDateSerializer::class) val windowEnd: CivilDate? = null,
    @SerialName("state") val state: String = "",
    @SerialName("route") val route: String = "",
    @SerialName("sites") val sites: Int = 0,
    @SerialName("administered_at") @Serializable(with = CivilDateSerializer::class) val administeredAt: CivilDate? = null,
    @SerialName("administered_event_id") val administeredEventId: String? = null,
    @SerialName("window_exceeded_by_interval") val windowExceededByInterval: Boolean = false,
    @SerialName("not_applicable_reason") val notApplicableReason: String? = null,
)
