package network.imm.citizen.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import network.imm.citizen.R
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.InfoBanner

/**
 * Holds no state, so one instance serves every composition. lambda_1 wraps it under key 805467389,
 * the same key passed to traceEventStart below.
 */
internal object `ComposableSingletons$ScheduleScreenKt$1` :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The body is skipped only when bit 4 of the change mask is set, bit 0 is clear, and the
        // composer allows skipping.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    805467389,
                    `$changed`,
                    -1,
                    "network.imm.citizen.ui.schedule.ComposableSingletons\$ScheduleScreenKt.lambda-1.<anonymous> (ScheduleScreen.kt:101)",
                )
            }
            InfoBanner(
                BannerKind.WARN,
                stringResource(R.string.schedule_stale_banner, `$composer`, 0),
                null,
                null,
                null,
                null,
                `$composer`,
                6,
                60,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
