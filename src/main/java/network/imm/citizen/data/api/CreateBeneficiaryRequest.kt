/*
 * Request body for creating a beneficiary: only full name and relationship are required, date of
 * birth, sex and language default to null, and dob_is_estimated defaults to false.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateBeneficiaryRequest(
    @SerialName("full_name") val fullName: String,
    @SerialName("date_of_birth") @Serializable(with = CivilDateSerializer::class) val dateOfBirth: CivilDate? = null,
    @SerialName("dob_is_estimated") val dobEstimated: Boolean = false,
    val sex: String? = null,
    val relationship: String,
    val language: String? = null,
)
