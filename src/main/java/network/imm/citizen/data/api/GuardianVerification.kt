/*
 * Names the guardian verification levels as string constants, each equal to its own name.
 */
package network.imm.citizen.data.api

/** Verification levels for a guardian. */
object GuardianVerification {
    const val SELF_DECLARED = "SELF_DECLARED"
    const val DOCUMENT = "DOCUMENT"
    const val FACILITY_WITNESSED = "FACILITY_WITNESSED"
    const val ABHA_LINKED = "ABHA_LINKED"
}
