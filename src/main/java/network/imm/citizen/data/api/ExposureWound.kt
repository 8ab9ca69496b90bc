/*
 * Serializable wound record: sites is required, while absent bleeding or mucosal decode as null.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExposureWound(
    val sites: List<String>,
    val bleeding: Boolean? = null,
    val mucosal: Boolean? = null,
)
