/*
 * Collects the kind strings as compile-time constants, each equal to its own name.
 */
package network.imm.citizen.data.api

object NextActionKind {
    const val DOSE_OVERDUE = "DOSE_OVERDUE"
    const val DOSE_DUE = "DOSE_DUE"
    const val ASSESSMENT_NEEDED = "ASSESSMENT_NEEDED"
    const val NONE = "NONE"
}
