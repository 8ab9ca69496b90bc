package network.imm.citizen.data.repo

/** Routing decisions produced from the beneficiary profile + device state. */
sealed interface AuthState {
    /** Onboarded — show the Household (home). */
    data class Active(val beneficiaryId: String, val deviceId: String?) : AuthState

    /** No beneficiary onboarded yet — run the onboarding. */
    data object NeedsOnboarding : AuthState

    /** The device must be enrolled again; [reasonCode] says why. */
    data class ReEnrolRequired(val reasonCode: String) : AuthState
}
