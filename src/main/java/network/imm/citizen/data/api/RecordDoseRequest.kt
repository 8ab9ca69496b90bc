/*
 * Holds one recorded vaccine dose as a request body, whose fields kotlinx.serialization writes
 * under the snake_case keys named in @SerialName.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults (the nulls, and sourceSystem as "CITIZEN_APP") are dropped from
 * the encoded JSON unless the Json instance sets encodeDefaults. Fields with no default, such as
 * route and sites, are always written.
 */
@Serializable
data class RecordDoseRequest(
    @SerialName("event_id") val eventId: String,
    @SerialName("beneficiary_id") val beneficiaryId: String,
    @SerialName("course_id") val courseId: String? = null,
    @SerialName("scheduled_dose_id") val scheduledDoseId: String? = null,
    @SerialName("vaccine_code") val vaccineCode: String,
    @SerialName("batch_id") val batchId: String? = null,
    val route: String,
    val sites: List<String>,
    @SerialName("dose_volume_ml") val volumeMl: Double? = null,
    @SerialName("administered_at") val administeredAt: String,
    @SerialName("hpr_id") val hprId: String? = null,
    @SerialName("facility_id") val facilityId: String? = null,
    @SerialName("source_system") val sourceSystem: String = "CITIZEN_APP",
    @SerialName("device_id") val deviceId: String? = null,
)
