package network.imm.citizen.ui.bite

/**
 * User-facing copy for the bite flow's mapped errors. Pure so it is
 * unit-testable.
 */
object BiteErrors {
    /** Shown when the course could not start because the device was offline. */
    const val OFFLINE_COURSE =
        "You are offline, so the reminder course could not start yet. " +
            "Try again when connected — your first dose still counts and nothing restarts."

    /**
     * The code is placed verbatim in parentheses. For example, "E42" gives "...accepted (E42)...".
     * The advice to go to a centre is always included.
     */
    fun reportRejected(code: String): String =
        "The report could not be accepted ($code). Check the details and try " +
            "again — and go to a centre now regardless."

    fun courseFailed(code: String): String =
        "The course could not start ($code). Try again; if it keeps failing, " +
            "your clinic can start it for you."
}
