package network.imm.citizen.ui.schedule

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import network.imm.citizen.R

/** Map a [DoseUiState] to its optional helper string and whether it is urgent. */
public fun DoseUiState.presentation(): DoseStatePresentation = when (this) {
    // Only IN_WINDOW, DUE_TODAY, OVERDUE and EXPIRED are urgent. NOT_APPLICABLE and UNKNOWN get a
    // helper but are not urgent. The when is exhaustive, so a new state will not compile until it
    // is mapped here.
    DoseUiState.SCHEDULED      -> DoseStatePresentation(null, false)
    DoseUiState.IN_WINDOW      -> DoseStatePresentation(R.string.dose_helper_in_window, true)
    DoseUiState.DUE_TODAY      -> DoseStatePresentation(R.string.dose_helper_due_today, true)
    DoseUiState.OVERDUE        -> DoseStatePresentation(R.string.dose_helper_overdue, true)
    DoseUiState.EXPIRED        -> DoseStatePresentation(R.string.dose_helper_expired, true)
    DoseUiState.ADMINISTERED   -> DoseStatePresentation(null, false)
    DoseUiState.NOT_APPLICABLE -> DoseStatePresentation(R.string.dose_helper_not_applicable, false)
    DoseUiState.UNKNOWN        -> DoseStatePresentation(R.string.dose_helper_unknown, false)
}

/** Format [d] as "EEE d MMM yyyy" in English. */
public fun formatDay(d: LocalDate): String = d.format(dayFormatter)

/** Format a window as a single day when [start] equals [end], otherwise as a short start and a full end day. */
public fun formatWindow(start: LocalDate, end: LocalDate): String =
  if (start == end) formatDay(start)
  else "${start.format(shortDayFormatter)} – ${end.format(dayFormatter)}"

/**
 * The fixed English locale keeps day and month names the same on every device. Formatters are
 * immutable, so one instance serves all calls.
 */
private val dayFormatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)
/**
 * This pattern has no year, so a window that crosses a year shows the year on its end only.
 */
private val shortDayFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
