package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Citizen-submitted self-reported vaccination record. */
@Serializable
data class SelfReport(
    @SerialName("first_dose_confirmed_on")
    @Serializable(with = CivilDateSerializer::class)
    val firstDoseConfirmedOn: CivilDate,
    @SerialName("facility_free_text") val facilityFreeText: String? = null,
)
