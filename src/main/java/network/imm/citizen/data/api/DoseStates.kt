package network.imm.citizen.data.api

/** Dose state values as sent on the wire. */
object DoseStates {
    /**
     * These are the exact wire strings, so renaming a value changes the protocol.
     */
    const val SCHEDULED = "SCHEDULED"
    const val IN_WINDOW = "IN_WINDOW"
    const val DUE_TODAY = "DUE_TODAY"
    const val OVERDUE = "OVERDUE"
    const val ADMINISTERED = "ADMINISTERED"
    const val EXPIRED = "EXPIRED"
    const val NOT_APPLICABLE = "NOT_APPLICABLE"
}
