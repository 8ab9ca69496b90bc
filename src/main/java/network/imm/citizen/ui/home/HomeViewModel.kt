package network.imm.citizen.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.imm.citizen.AppContainer
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.repo.AddMemberOutcome
import network.imm.citizen.data.repo.HouseholdRepository
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.data.repo.RefreshOutcome

/**
 * State holder shared by the home screen and the add-member form.
 *
 * [ui] joins the household's stored members, last sync time, pending-operation count and open
 * task cards with the screen's own selection, refreshing and offline flags. The home screen
 * refreshes the household each time it shows.
 */
class HomeViewModel(
    private val household: HouseholdRepository,
    private val language: () -> String,
) : ViewModel() {

    // Only selectedBeneficiaryId, refreshing and offline are read from here; the stored parts
    // come from the repository flows.
    private val local = MutableStateFlow(HomeUiState())

    val ui: StateFlow<HomeUiState> =
        combine(
            household.members,
            household.lastSyncAtMs,
            household.pendingOpCount,
            household.openTasks,
            local,
        ) { members, lastSyncMs, pendingOps, tasks, l ->
            l.copy(members = members, lastSyncMs = lastSyncMs, pendingOps = pendingOps, tasks = tasks)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUiState())

    private val _addOutcome = MutableStateFlow<AddMemberOutcome?>(null)

    /** The outcome of the last add-member request, or null while none has answered. */
    val addOutcome: StateFlow<AddMemberOutcome?> = _addOutcome.asStateFlow()

    private val _adding = MutableStateFlow(false)

    /** True while an add-member request is in flight. */
    val adding: StateFlow<Boolean> = _adding.asStateFlow()

    /** Re-pulls the household; only a network failure sets the offline flag. */
    fun refresh() {
        local.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            val outcome = household.refresh()
            local.update { it.copy(refreshing = false, offline = outcome == RefreshOutcome.Offline) }
        }
    }

    fun selectMember(beneficiaryId: String) {
        local.update { it.copy(selectedBeneficiaryId = beneficiaryId) }
    }

    fun acknowledgeTask(taskId: String) {
        viewModelScope.launch { household.acknowledgeTask(taskId) }
    }

    /** Adds a member in the chosen app language; the result lands in [addOutcome]. */
    fun addMember(req: CreateBeneficiaryRequest) {
        _addOutcome.value = null
        _adding.value = true
        viewModelScope.launch {
            _addOutcome.value = household.addMember(req, language())
            _adding.value = false
        }
    }

    /** Forgets the last add-member outcome, so the next form starts clean. */
    fun clearAddOutcome() {
        _addOutcome.value = null
    }

    companion object {
        /** Factory binding the view model to [container]'s household and the persisted language. */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    HomeViewModel(container.household) {
                        LocalePrefs.language(container.appContext) ?: LocalePrefs.ENGLISH
                    } as T
            }
    }
}
