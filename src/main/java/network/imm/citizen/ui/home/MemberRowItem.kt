/*
 * Renders one member card per lazy-list index, using the row from the shared list. Every card
 * action first selects the member by beneficiary id. The course and record actions then pass that
 * same id on to their callbacks.
 */
package network.imm.citizen.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import network.imm.citizen.data.repo.MemberRow

internal class MemberRowItem(
    private val items: List<MemberRow>,
    private val vm: HomeViewModel,
    private val onOpenCourse: (String, String) -> Unit,
    private val onOpenRecord: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the item count used must
        // match this list.
        val row = items[index]
        val benId = row.member.beneficiary.beneficiaryId
        MemberCard(
            row = row,
            onOpenMember = { vm.selectMember(benId) },
            onOpenCourse = { courseId ->
                vm.selectMember(benId)
                onOpenCourse(benId, courseId)
            },
            onOpenRecord = {
                vm.selectMember(benId)
                onOpenRecord(benId)
            },
        )
    }
}
