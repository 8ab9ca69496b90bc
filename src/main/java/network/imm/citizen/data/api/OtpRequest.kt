/*
 * Serializable payload pairing a phone string with a purpose string.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(val phone: String, val purpose: String)
