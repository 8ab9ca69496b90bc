package network.imm.citizen.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Captures state when it is constructed, so each instance renders the doses of the ScheduleUiState
 * it was built with.
 */
private class `ScheduleScreenKt$ScheduleScreen$1$3$1$2`(private val state: ScheduleUiState) :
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
                    -19478055,
                    `$changed`,
                    -1,
                    "network.imm.citizen.ui.schedule.ScheduleScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ScheduleScreen.kt:109)",
                )
            }
            // A mask of 0 gives DoseTimeline no change information about doses.
            DoseTimeline(state.doses, `$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
