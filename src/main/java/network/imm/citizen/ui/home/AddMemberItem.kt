/*
 * Wraps an add-member callback as a lazy-list item lambda that renders AddMemberCard with it and
 * ignores the item scope.
 */
package network.imm.citizen.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AddMemberItem(
    private val onAddMember: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AddMemberCard(onAdd = onAddMember)
    }
}
