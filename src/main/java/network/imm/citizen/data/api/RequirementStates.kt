/*
 * Holds string constants to compare against Requirement.state instead of raw literals.
 */
package network.imm.citizen.data.api

/// Known values for `Requirement.state`.
object RequirementStates {
    /**
     * Each constant's value matches its own name exactly.
     */
    const val FULFILLED = "FULFILLED"
    const val NOT_INDICATED = "NOT_INDICATED"
    const val OUTSTANDING = "OUTSTANDING"
    const val OUT_OF_WINDOW = "OUT_OF_WINDOW"
    const val UNDETERMINED = "UNDETERMINED"
    const val WAIVED = "WAIVED"
}
