/*
 * Tracks the app's sign-in stage as a StateFlow, seeded from SecurePrefs at construction and moved
 * by each step afterwards. Onboarding calls requestEnrolOtp, then verifyAndEnrol, which stores
 * tokens and ids, then recordConsent, which needs the stored beneficiary id and only then sets
 * Active. signOut and beginReEnrolment clear prefs and go back to NeedsOnboarding, while the
 * ApiClient session-lost callback sets ReEnrolRequired.
 */
package network.imm.citizen.data.repo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.OtpChallenge
import network.imm.citizen.data.api.OtpRequest
import network.imm.citizen.data.api.OtpVerify
import network.imm.citizen.data.api.ProcessingConsentRequest
import network.imm.citizen.data.api.Session
import network.imm.citizen.data.api.WithdrawConsentRequest
import network.imm.citizen.data.api.WithdrawConsentResponse
import network.imm.citizen.data.sync.Uuid7

const val NOTICE_VERSION = "2026-07.v1" // consent notice version recorded with each consent

class SessionRepository(private val prefs: SecurePrefs, private val api: ApiClient) {
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init { api.onSessionLost = { reason -> _state.value = AuthState.ReEnrolRequired(reason) } }

    private fun initialState(): AuthState = when {
        // Active needs a beneficiary id, an access token and the consent flag; deviceId is not
        // checked, so Active may carry a null deviceId.
        prefs.beneficiaryId == null || prefs.accessToken == null -> AuthState.NeedsOnboarding
        !prefs.consentRecorded -> AuthState.NeedsOnboarding
        else -> AuthState.Active(prefs.beneficiaryId!!, prefs.deviceId)
    }

    /** Purpose-scoped withdrawal; null when no consent is on record. */
    suspend fun withdrawConsent(purposes: List<String>): WithdrawConsentResponse? {
        val consentId = prefs.consentId ?: return null
        return api.withdrawConsent(consentId, WithdrawConsentRequest(purposes),
            Uuid7.generate())
    }

    suspend fun signOut(wipeLocalData: suspend () -> Unit) {
        runCatching { api.logout() }   // best-effort revoke; local wipe regardless
        // Prefs are cleared before wipeLocalData runs, so if wipeLocalData throws, prefs are
        // already empty but the state is not reset.
        prefs.clearAll()
        wipeLocalData()
        _state.value = AuthState.NeedsOnboarding
    }

    /** Requests an enrolment OTP for the given phone number. */
    suspend fun requestEnrolOtp(phoneE164: String): OtpChallenge =
        api.requestOtp(OtpRequest(phoneE164, "ENROL"))

    /** Verifies the code with this device's enrolment identity and stores the session. */
    suspend fun verifyAndEnrol(challengeId: String, code: String): Session {
        // If verifyOtp throws, nothing is written; on success all four fields are overwritten, but
        // the consent fields and the state are left as they were.
        val session = api.verifyOtp(OtpVerify(challengeId, code, DeviceIdentity.enrolment(prefs)))
        prefs.accessToken = session.accessToken
        prefs.refreshToken = session.refreshToken
        prefs.beneficiaryId = session.beneficiaryId
        prefs.deviceId = session.deviceId
        return session
    }

    /** Records processing consent in the given language and activates the session. */
    suspend fun recordConsent(purposes: List<String>, language: String) {
        val bid = prefs.beneficiaryId
            ?: error("consent before enrolment — onboarding steps out of order")
        val resp = api.recordProcessingConsent(
            ProcessingConsentRequest(bid, NOTICE_VERSION, language, purposes, "APP"),
            Uuid7.generate())
        // These writes happen only after the API call returns, so a failed request leaves consent
        // unrecorded and the state unchanged.
        prefs.consentId = resp.consentId
        prefs.consentRecorded = true
        prefs.consentNoticeVersion = NOTICE_VERSION
        prefs.consentLanguage = language
        _state.value = AuthState.Active(bid, prefs.deviceId)
    }

    fun beneficiaryId(): String? = prefs.beneficiaryId
    fun deviceId(): String? = prefs.deviceId

    /** Clears the session and consent flag so onboarding starts again. */
    fun beginReEnrolment() {
        prefs.clearSession()
        // Resetting this flag makes initialState choose NeedsOnboarding on the next launch,
        // whatever session fields remain.
        prefs.consentRecorded = false
        _state.value = AuthState.NeedsOnboarding
    }
}
