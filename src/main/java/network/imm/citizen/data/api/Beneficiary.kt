package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A beneficiary as returned by the API. Only [beneficiaryId] is required on the wire; every other
 * field falls back to its default when absent.
 */
@Serializable
data class Beneficiary(
    @SerialName("beneficiary_id") val beneficiaryId: String,
    val pseudonym: String = "",
    @SerialName("full_name") val fullName: String = "",
    @SerialName("date_of_birth") val dateOfBirth: CivilDate? = null,
    @SerialName("dob_is_estimated") val dobEstimated: Boolean = false,
    val sex: String? = null,
    val language: String = "",
    @SerialName("identity_level") val identityLevel: Int = 0,
    @SerialName("household_id") val householdId: String? = null,
    val relationship: String? = null,
)
