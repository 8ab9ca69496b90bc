package network.imm.citizen.data.repo

/** Result of re-pulling data from the server. */
sealed interface RefreshOutcome {
    /** Fetched and stored. */
    data object Fresh : RefreshOutcome

    /** The server could not be reached; stored data is unchanged. */
    data object Offline : RefreshOutcome

    /** The server answered with an error [code]; stored data is unchanged. */
    data class Failed(val code: String) : RefreshOutcome
}
