package network.imm.citizen.data.sync

/** The wire `type` discriminators the queue can carry. */
object OpTypes {
    /**
     * Each value equals its constant name; editing a string changes the wire type.
     */
    const val CREATE_BENEFICIARY = "CREATE_BENEFICIARY"
    const val CREATE_COURSE = "CREATE_COURSE"
    const val RECORD_DOSE = "RECORD_DOSE"
    const val CREATE_EXPOSURE = "CREATE_EXPOSURE"
    const val CREATE_OBSERVATION = "CREATE_OBSERVATION"
}
