package network.imm.citizen.ui.onboarding

import network.imm.citizen.data.api.OtpChallenge

/**
 * UI-only onboarding state. The error is a message-catalogue code resolved by the screen.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.LANGUAGE,
    val busy: Boolean = false,
    val errorCode: String? = null,
    val phone: String = "",
    val challenge: OtpChallenge? = null,
    /** Epoch-ms after which resend becomes enabled; 0 = no cooldown. */
    val resendAtMs: Long = 0L,
    /** Optional purposes the person ticked. */
    val optionalPurposes: Set<String> = emptySet(),
)
