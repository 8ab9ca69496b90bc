package network.imm.citizen.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Captures state when it is constructed, so each instance renders the ScheduleUiState it was built
 * with.
 */
private class `ScheduleScreenKt$ScheduleScreen$1$3$1$1`(private val state: ScheduleUiState) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1945575710,
                    `$changed`,
                    -1,
                    "network.imm.citizen.ui.schedule.ScheduleScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ScheduleScreen.kt:94)",
                )
            }
            // Passes ScheduleUiState's stability flag as CourseHero's change mask.
            CourseHero(state, `$composer`, ScheduleUiState.`$stable`)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
