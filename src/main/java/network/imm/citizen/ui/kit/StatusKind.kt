package network.imm.citizen.ui.kit

/** Kinds of read-only status pill; see [StatusPill] and `DoseUiState.toStatusKind`. */
enum class StatusKind { DONE, DUE_TODAY, IN_WINDOW, OVERDUE, NEEDS_REVIEW, UPCOMING, NOT_APPLICABLE, UNKNOWN }
