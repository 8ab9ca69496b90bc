/*
 * Defines the dose states the schedule UI shows and turns wire strings into them.
 */
package network.imm.citizen.ui.schedule

/**
 * UI-facing dose state; unrecognised wire values map to [UNKNOWN].
 */
public enum class DoseUiState {
    SCHEDULED, IN_WINDOW, DUE_TODAY, OVERDUE, EXPIRED, ADMINISTERED, NOT_APPLICABLE, UNKNOWN;

    public companion object {
      /**
       * Matching is exact and case-sensitive, so "overdue" or " OVERDUE" yields UNKNOWN, not
       * OVERDUE.
       */
      public fun fromWire(value: String): DoseUiState = when (value) {
        "SCHEDULED"      -> SCHEDULED
        "IN_WINDOW"      -> IN_WINDOW
        "DUE_TODAY"      -> DUE_TODAY
        "OVERDUE"        -> OVERDUE
        "EXPIRED"        -> EXPIRED
        "ADMINISTERED"   -> ADMINISTERED
        "NOT_APPLICABLE" -> NOT_APPLICABLE
        else             -> UNKNOWN
      }
    }
}
