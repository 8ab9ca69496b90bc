package network.imm.citizen.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Both fields wrap stateless objects, so each banner lambda is created once rather than on every
 * recomposition. Each key matches the trace key inside its object.
 */
public final object `ComposableSingletons$ScheduleScreenKt` {
    internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            805467389,
            false,
            `ComposableSingletons$ScheduleScreenKt$1`,
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1966914252,
            false,
            `ComposableSingletons$ScheduleScreenKt$2`,
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
