package network.imm.citizen.ui.kit

/** Marker states of a [DoseTimelineNode]. */
enum class TimelineNodeState { DONE, TODAY, OVERDUE, FUTURE }
