/*
 * Renders the task card at a lazy-list index from the shared list and hands the view model's
 * acknowledgeTask to the card as its acknowledge callback.
 */
package network.imm.citizen.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.ui.common.TaskCard

internal class TaskCardItem(
    private val items: List<TaskCardEntity>,
    private val vm: HomeViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        TaskCard(card = items[index], onAcknowledge = vm::acknowledgeTask)
    }
}
