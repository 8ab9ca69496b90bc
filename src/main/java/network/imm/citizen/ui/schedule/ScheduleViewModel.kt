package network.imm.citizen.ui.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.CourseResponse
import network.imm.citizen.data.api.ScheduledDose
import network.imm.citizen.data.repo.CourseRepository
import network.imm.citizen.data.repo.RefreshOutcome

/**
 * ViewModel for the schedule screen: observes the cached course and refreshes it.
 *
 * State model:
 * - [ScheduleUiState.loading] — a refresh is in flight.
 * - [ScheduleUiState.error] — set only when the refresh outcome is Offline/Failed and
 *   [ScheduleUiState.doses] is empty; with cached doses present the tiles stay on screen
 *   and no error is set.
 *
 * [ScheduleUiState.doses] is a faithful render of the projection, including an empty list.
 */
class ScheduleViewModel(
    private val repo: CourseRepository,
    private val courseId: String,
    private val today: () -> LocalDate = {
        CivilDate.todayInIST().toLocalDateOrNull() ?: LocalDate.now()
    },
) : ViewModel() {

    // Starts in loading so the first frame shows progress before the cache or the refresh answers.
    private val _state = MutableStateFlow(ScheduleUiState(loading = true))
    val state: StateFlow<ScheduleUiState> = _state.asStateFlow()

    init {
        // Cache-first paint: observe the local course for the whole VM lifetime, keeping the
        // current loading flag and error across each update.
        viewModelScope.launch {
            // A null course means nothing is cached yet, so the state is left alone and loading
            // stays on.
            repo.course(courseId).collect { course ->
                if (course != null) {
                    // mapCourse always yields loading false and no error, so both are carried
                    // over; otherwise a cache update mid-refresh would drop the spinner or a shown
                    // error.
                    _state.value = mapCourse(course.response, today()).copy(
                        loading = _state.value.loading,
                        error = _state.value.error,
                    )
                }
            }
        }

        refresh()
    }

    /**
     * Refreshes the course from the repository. Retry is the same call.
     */
    fun refresh() {
        // Clears the old error at once so a retry hides the message while it runs.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val outcome = repo.refreshCourse(courseId)
            // Read after the refresh returns, so doses include any cache update it wrote; the
            // error is set only if the list is still empty.
            val old = _state.value
            val message = when (outcome) {
                RefreshOutcome.Fresh -> null
                RefreshOutcome.Offline ->
                    if (old.doses.isEmpty()) {
                        "You are offline and no saved copy of this schedule exists yet. Reconnect and retry."
                    } else {
                        null
                    }
                is RefreshOutcome.Failed ->
                    if (old.doses.isEmpty()) {
                        "The schedule could not be loaded (${outcome.code}). Retry, and if it keeps failing contact your clinic."
                    } else {
                        null
                    }
            }
            _state.value = old.copy(loading = false, error = message)
        }
    }
}

/**
 * Wire → UI mapping using civil-date day math against the injected [today].
 */
fun mapCourse(resp: CourseResponse, today: LocalDate): ScheduleUiState {
    val serverAsOf = resp.asOf.toLocalDateOrNull()
    // Always reports loading false and no error; callers that keep those flags must copy them
    // back.
    return ScheduleUiState(
        loading = false,
        error = null,
        courseTitle = resp.course.title,
        provisional = resp.course.provisional || (resp.projection?.provisional ?: false),
        dosesGiven = resp.course.dosesGiven,
        dosesTotal = resp.course.dosesTotal,
        asOf = serverAsOf,
        // Stale when the server computed the projection before today; false when asOf is absent or unparseable.
        stale = serverAsOf != null && serverAsOf.isBefore(today),
        doses = (resp.projection?.doses ?: emptyList()).map { it.toUi() },
    )
}

private fun ScheduledDose.toUi() = DoseUi(
    doseId = doseId,
    label = label ?: "",
    due = due.toLocalDateOrNull(),
    nominalDue = nominalDue?.toLocalDateOrNull(),
    windowStart = windowStart?.toLocalDateOrNull(),
    windowEnd = windowEnd?.toLocalDateOrNull(),
    state = DoseUiState.fromWire(state),
    administeredOn = administeredAt?.takeIf { it.isPresent }?.toLocalDateOrNull(),
    windowExceededByInterval = windowExceededByInterval,
    notApplicableReason = notApplicableReason,
)

/**
 * Factory for a [ScheduleViewModel] bound to [repo] and [courseId].
 */
fun scheduleViewModelFactory(repo: CourseRepository, courseId: String): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The cast is unchecked: this factory returns a ScheduleViewModel whatever class is asked
        // for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ScheduleViewModel(repo, courseId) as T
    }
