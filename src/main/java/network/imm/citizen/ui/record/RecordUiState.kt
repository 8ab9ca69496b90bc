/*
 * Immutable state for the record screen, with the access list keeping its own loading, error and
 * has-more flags.
 */
package network.imm.citizen.ui.record

/**
 * Defaults give an empty, idle screen, and copy builds each changed state.
 */
data class RecordUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val ownerName: String = "",
    val pseudonym: String = "",
    val doses: List<DoseRecordUi> = emptyList(),
    val accessEntries: List<AccessEntryUi> = emptyList(),
    val accessError: String? = null,
    val accessHasMore: Boolean = false,
    val accessLoading: Boolean = false
)
