package network.imm.citizen.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.imm.citizen.AppContainer
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.ConsentPurposes
import network.imm.citizen.data.api.ErrorCodes
import network.imm.citizen.data.api.OtpChallenge
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.data.repo.SessionRepository

/**
 * Drives the onboarding steps over [SessionRepository]: request the enrolment code for the phone,
 * verify it with this device's enrolment, then record the processing consent. While a call runs
 * [OnboardingUiState.busy] is set; a failure leaves its code in [OnboardingUiState.errorCode]
 * (the server's error code, [ERR_OFFLINE] or [ERR_PHONE_INVALID]), which the screens resolve to text.
 *
 * Recording consent activates the session, which swaps onboarding for home. The state then starts
 * over (at the notice), since this ViewModel outlives the flow and serves the next enrolment too.
 */
class OnboardingViewModel(
    private val session: SessionRepository,
    languageChosen: Boolean,
) : ViewModel() {

    private val _ui = MutableStateFlow(
        OnboardingUiState(step = if (languageChosen) OnboardingStep.NOTICE else OnboardingStep.LANGUAGE),
    )
    val ui: StateFlow<OnboardingUiState> = _ui.asStateFlow()

    fun languageChosen() = go(OnboardingStep.NOTICE)

    fun noticeRead() = go(OnboardingStep.CONSENT)

    /** Ticks or unticks one optional purpose (a [ConsentPurposes] value). */
    fun toggleOptionalPurpose(purpose: String) {
        _ui.update {
            val set = it.optionalPurposes
            it.copy(optionalPurposes = if (purpose in set) set - purpose else set + purpose)
        }
    }

    fun consentGiven() = go(OnboardingStep.PHONE)

    /** Checks the number, then requests the enrolment code; an invalid number sends nothing. */
    fun submitPhone(phone: String) {
        val e164 = indianMobileE164(phone)
        if (e164 == null) {
            _ui.update { it.copy(errorCode = ERR_PHONE_INVALID) }
            return
        }
        work {
            val challenge = session.requestEnrolOtp(e164)
            _ui.update {
                it.copy(
                    step = OnboardingStep.OTP,
                    phone = e164,
                    challenge = challenge,
                    resendAtMs = resendAt(challenge),
                )
            }
        }
    }

    /** Requests a fresh code for the same number; the new challenge replaces the old one. */
    fun resendCode() {
        val phone = _ui.value.phone
        work {
            val challenge = session.requestEnrolOtp(phone)
            _ui.update { it.copy(challenge = challenge, resendAtMs = resendAt(challenge)) }
        }
    }

    /** Verifies [code] and enrols the device, then records consent in [language]. */
    fun submitCode(code: String, language: String) {
        val challenge = _ui.value.challenge ?: return
        work {
            session.verifyAndEnrol(challenge.challengeId, code)
            recordConsent(language)
        }
    }

    /** Records the consent again after a failure (the device is already enrolled). */
    fun retryConsent(language: String) = work { recordConsent(language) }

    private suspend fun recordConsent(language: String) {
        val purposes = listOf(ConsentPurposes.CORE_SERVICE, ConsentPurposes.REMINDERS) +
            _ui.value.optionalPurposes.sorted()
        try {
            session.recordConsent(purposes, language)
        } catch (e: Exception) {
            _ui.update { it.copy(step = OnboardingStep.CONSENT_RETRY) }
            throw e
        }
        _ui.value = OnboardingUiState(step = OnboardingStep.NOTICE)
    }

    private fun go(step: OnboardingStep) = _ui.update { it.copy(step = step, errorCode = null) }

    /** Runs [block] with busy set; ignored while another call runs. */
    private fun work(block: suspend () -> Unit) {
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, errorCode = null) }
        viewModelScope.launch {
            val error = try {
                block()
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                e.error.code
            } catch (e: IOException) {
                ERR_OFFLINE
            } catch (e: Exception) {
                ErrorCodes.INTERNAL
            }
            _ui.update { it.copy(busy = false, errorCode = error) }
        }
    }

    private fun resendAt(challenge: OtpChallenge): Long =
        if (challenge.retryAfter > 0) System.currentTimeMillis() + challenge.retryAfter * 1000L else 0L

    companion object {
        /** Error code for a failure to reach the server. */
        const val ERR_OFFLINE = "OFFLINE"

        /** Error code for a number refused before sending. */
        const val ERR_PHONE_INVALID = "PHONE_INVALID"

        private val INDIAN_MOBILE = Regex("""(?:\+91)?([6-9]\d{9})""")

        /**
         * An Indian mobile number in E.164 (+91 and 10 digits starting 6-9), or null. Spaces and
         * hyphens are ignored; the +91 prefix is optional.
         */
        fun indianMobileE164(raw: String): String? =
            INDIAN_MOBILE.matchEntire(raw.filterNot { it.isWhitespace() || it == '-' })
                ?.let { "+91" + it.groupValues[1] }

        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    OnboardingViewModel(container.session, LocalePrefs.isChosen(container.appContext)) as T
            }
    }
}
