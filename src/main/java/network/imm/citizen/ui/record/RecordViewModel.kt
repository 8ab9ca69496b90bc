/*
 * Builds the display state for one beneficiary's dose record by combining the household member
 * list with that beneficiary's cached courses, and pages through the access log from the share
 * repository on its own. Both paths write into one MutableStateFlow. The combine collector
 * rebuilds the owner and dose fields but carries over the four access-log fields. loadAccessPage
 * changes only those access fields through copy, so neither path overwrites the other's data.
 * Construction starts the collector and then calls refresh, which refreshes the household before
 * requesting the first access page.
 */
package network.imm.citizen.ui.record

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import network.imm.citizen.data.api.AccessEntry
import network.imm.citizen.data.api.DoseStates
import network.imm.citizen.data.repo.CachedCourse
import network.imm.citizen.data.repo.CourseRepository
import network.imm.citizen.data.repo.HouseholdRepository
import network.imm.citizen.data.repo.MemberRow
import network.imm.citizen.data.repo.ShareRepository

/** Dose record and access log for one beneficiary. */
class RecordViewModel(
    private val household: HouseholdRepository,
    private val courses: CourseRepository,
    private val share: ShareRepository,
    private val beneficiaryId: String,
) : ViewModel() {

    /**
     * Stays in the loading state until the first combined emission, whose assemble result sets
     * loading to false.
     */
    private val _state = MutableStateFlow(RecordUiState(loading = true))
    val state: StateFlow<RecordUiState> = _state.asStateFlow()
    /**
     * Holds the cursor for the next access-log page, where null requests the first page; it is
     * cleared on reset and replaced after each successful page.
     */
    private var accessCursor: String? = null

    init {
        // Re-assemble the display state whenever either source changes, keeping
        // the access log fields that are loaded separately.
        viewModelScope.launch {
            // combine emits only after both flows have produced a value, then again whenever
            // either one changes.
            combine(
                household.members,
                courses.coursesFor(beneficiaryId),
            ) { members, cached ->
                assemble(members, cached)
            }.collect { assembled ->
                _state.value = assembled.copy(
                    accessEntries = _state.value.accessEntries,
                    accessError = _state.value.accessError,
                    accessHasMore = _state.value.accessHasMore,
                    accessLoading = _state.value.accessLoading,
                )
            }
        }
        refresh()
    }

    /** Refreshes the household and reloads the access log from its first page. */
    fun refresh() {
        viewModelScope.launch {
            // The calls run in sequence in one coroutine, so the access log is requested only
            // after the household refresh returns.
            household.refresh()
            loadAccessPage(reset = true)
        }
    }

    fun loadMoreAccessLog() {
        // Ignores the request while a page is loading or after the last page reported no more
        // entries.
        if (_state.value.accessLoading || !_state.value.accessHasMore) return
        viewModelScope.launch { loadAccessPage(reset = false) }
    }

    private fun assemble(members: List<MemberRow>, cached: List<CachedCourse>): RecordUiState {
        // When no member matches, the owner name and pseudonym fall back to empty strings.
        val beneficiary = members.map { it.member.beneficiary }.firstOrNull { it.beneficiaryId == beneficiaryId }
        // Only ADMINISTERED doses are kept. Each dose is paired with its ISO timestamp text and
        // sorted newest-first by string comparison, so doses without a timestamp get "" and sort
        // last. The display name joins the title and label, for example "Measles — Dose 2", or
        // just the label when the title is empty. The event id falls back to doseId.
        val history = cached.flatMap { entry ->
            val courseTitle = entry.response.course.title
            entry.response.projection?.doses.orEmpty()
                .filter { it.state == DoseStates.ADMINISTERED }
                .map { dose ->
                    dose.administeredAt?.iso.orEmpty() to DoseRecordUi(
                        eventId = dose.administeredEventId ?: dose.doseId,
                        displayName = listOfNotNull(courseTitle.takeIf { it.isNotEmpty() }, dose.label).joinToString(" — "),
                        vaccineCode = "",
                        administeredOn = dose.administeredAt?.takeIf { it.isPresent }?.display(Locale.getDefault()).orEmpty(),
                        facilityName = null,
                        route = dose.route,
                        // The server lists the dose, but its projection carries no provenance tier:
                        // a tier outside 0..4 shows the unknown-source badge (null is "not synced").
                        provenanceTier = -1,
                        provenanceLabel = "",
                        attested = false,
                    )
                }
        }.sortedByDescending { it.first }.map { it.second }
        return RecordUiState(loading = false, ownerName = beneficiary?.fullName.orEmpty(), pseudonym = beneficiary?.pseudonym.orEmpty(), doses = history)
    }

    private suspend fun loadAccessPage(reset: Boolean) {
        if (reset) accessCursor = null
        // Clears any earlier error and sets loading, which also blocks loadMoreAccessLog until
        // this call finishes.
        _state.value = _state.value.copy(accessError = null, accessLoading = true)
        try {
            val page = share.accessLog(accessCursor)
            accessCursor = page.nextCursor
            val mapped = page.accesses.map { it.toUi() }
            _state.value = _state.value.copy(
                accessEntries = if (reset) mapped else _state.value.accessEntries + mapped,
                accessHasMore = page.hasMore,
                accessLoading = false,
            )
        } catch (error: Exception) {
            // Any exception keeps the existing entries and the hasMore flag and shows a fixed
            // message.
            _state.value = _state.value.copy(accessError = "The access log needs a connection. Reconnect to see who has viewed this record.", accessLoading = false)
        }
    }
}

/**
 * The final flag is true for every outcome except exactly "GRANTED".
 */
private fun AccessEntry.toUi() = AccessEntryUi(at, actorLabel, facilityName, purposeDisplay(purpose), legalBasisDisplay(legalBasis), viaDisplay(via), outcome != "GRANTED")

fun recordViewModelFactory(
    household: HouseholdRepository,
    courses: CourseRepository,
    share: ShareRepository,
    beneficiaryId: String,
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // Whatever modelClass is requested, a RecordViewModel is returned and cast to T.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RecordViewModel(household, courses, share, beneficiaryId) as T
}
