package network.imm.citizen.ui.onboarding

/**
 * The onboarding screens, in order.
 *
 * - LANGUAGE — language selection.
 * - NOTICE — the privacy notice.
 * - CONSENT — required consent and optional toggles.
 * - PHONE — the mobile number.
 * - OTP — the one-time code.
 * - CONSENT_RETRY — recording the required consents failed and is retried.
 */
enum class OnboardingStep { LANGUAGE, NOTICE, CONSENT, PHONE, OTP, CONSENT_RETRY }
