/*
 * Renders HomeHeader as a lazy-list item. It reads the last sync time, pending operation count and
 * offline flag from shared UI state and sends refresh to the view model.
 */
package network.imm.citizen.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

internal class HomeHeaderItem(
    private val vm: HomeViewModel,
    private val onOpenSettings: () -> Unit,
    private val uiState: State<HomeUiState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading the State inside invoke ties this item's recomposition to changes in the UI
        // state value.
        val state by uiState
        HomeHeader(
            onOpenSettings = onOpenSettings,
            lastSyncMs = state.lastSyncMs,
            pendingOps = state.pendingOps,
            offline = state.offline,
            onRefresh = vm::refresh,
        )
    }
}
