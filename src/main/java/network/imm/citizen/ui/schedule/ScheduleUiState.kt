package network.imm.citizen.ui.schedule

import java.time.LocalDate

/**
 * UI state for the vaccine-due schedule screen.
 *
 * [loading] is true while a refresh is in flight. [error] is a user-safe message shown
 * inline when a refresh was offline or failed and no doses are available to show.
 * [asOf] is the date the server computed [doses] against; [stale] is true when that date
 * lies before today. Empty [doses] after a load is a legitimate state.
 */
data class ScheduleUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val courseTitle: String = "",
    val provisional: Boolean = false,
    val dosesGiven: Int = 0,
    val dosesTotal: Int = 0,
    val asOf: LocalDate? = null,
    val stale: Boolean = false,
    val doses: List<DoseUi> = emptyList(),
)
