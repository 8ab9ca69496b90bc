@file:JvmName("ScheduleViewModelKt")

package network.imm.citizen.ui.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import network.imm.citizen.data.api.CourseResponse
import network.imm.citizen.data.api.ScheduledDose
import network.imm.citizen.data.repo.CourseRepository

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
