/*
 * Compose screens for the later onboarding steps: phone entry, one-time code entry with a resend
 * countdown, a consent retry and a re-enrolment notice, each built on OnboardingPage with a
 * PrimaryButton footer. The screens keep only the text being typed; busy and errorCode come from
 * OnboardingViewModel, and callbacks hand the input back to it. onboardingErrorRes maps an error
 * code to a string resource, and ErrorLine shows that text in the error colour under the input.
 * The code screen derives its countdown from an absolute resend time, so a recomposition or a slow
 * tick cannot make the count drift.
 */
package network.imm.citizen.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import network.imm.citizen.R
import network.imm.citizen.data.api.ErrorCodes
import network.imm.citizen.ui.kit.BannerKind
import network.imm.citizen.ui.kit.InfoBanner
import network.imm.citizen.ui.kit.OtpField
import network.imm.citizen.ui.kit.PrimaryButton

/** The message for an onboarding error code (see [OnboardingViewModel]). */
fun onboardingErrorRes(code: String): Int = when (code) {
    ErrorCodes.OTP_INVALID -> R.string.err_otp_invalid
    ErrorCodes.OTP_EXPIRED -> R.string.err_otp_expired
    // A throttled code request and general rate limiting share one message.
    ErrorCodes.OTP_THROTTLED, ErrorCodes.RATE_LIMITED -> R.string.err_throttled
    OnboardingViewModel.ERR_OFFLINE -> R.string.err_offline
    // A server validation error shows the same text as the local phone check, since the phone
    // number is the input on this step.
    OnboardingViewModel.ERR_PHONE_INVALID, ErrorCodes.VALIDATION -> R.string.err_phone_invalid
    else -> R.string.err_generic
}

@Composable
private fun ErrorLine(errorCode: String?) {
    // Returning early lays out nothing, so no spacer leaves a gap when there is no error.
    if (errorCode == null) return
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(onboardingErrorRes(errorCode)),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Step 4 — the mobile number the one-time code goes to. */
@Composable
fun PhoneScreen(busy: Boolean, errorCode: String?, defaultPhone: String?, onSend: (String) -> Unit) {
    // rememberSaveable keeps the typed number across configuration changes; defaultPhone only
    // seeds the first value, and later changes to it are ignored.
    var phone by rememberSaveable { mutableStateOf(defaultPhone.orEmpty()) }
    // The footer button needs only non-blank input; the full number check happens in
    // OnboardingViewModel.submitPhone, which reports ERR_PHONE_INVALID.
    OnboardingPage(
        step = 4,
        title = stringResource(R.string.phone_title),
        footer = {
            PrimaryButton(
                text = stringResource(R.string.phone_continue),
                onClick = { onSend(phone) },
                enabled = !busy && phone.isNotBlank(),
            )
        },
    ) {
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.phone_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = MaterialTheme.shapes.small,
        )
        ErrorLine(errorCode)
        Spacer(Modifier.height(16.dp))
        InfoBanner(
            kind = BannerKind.INFO,
            title = stringResource(R.string.phone_reinstall_warning_title),
            text = stringResource(R.string.phone_reinstall_warning_body),
        )
    }
}

/**
 * Step 5 — the one-time code sent to [phone]. Resend is offered once [resendAtMs] has passed;
 * until then the seconds left count down.
 */
@Composable
fun OtpScreen(
    phone: String,
    busy: Boolean,
    errorCode: String?,
    resendAtMs: Long,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
) {
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on resendAtMs, so a new challenge from a resend restarts the count from its own time.
    var secondsLeft by remember(resendAtMs) { mutableIntStateOf(secondsUntil(resendAtMs)) }
    // Counts down once a second; never past the time left, so a late tick catches up.
    LaunchedEffect(resendAtMs) {
        while (secondsLeft > 0) {
            delay(1000)
            // For example, with 10 seconds left and a tick that arrives 3 seconds late, the new
            // value is min(9, 7) = 7 rather than 9.
            secondsLeft = minOf(secondsLeft - 1, secondsUntil(resendAtMs))
        }
    }
    // Verify turns on only when exactly OTP_LENGTH characters are entered and no call is running.
    OnboardingPage(
        step = 5,
        title = stringResource(R.string.otp_title),
        subtitle = stringResource(R.string.otp_sent_body, phone),
        footer = {
            PrimaryButton(
                text = stringResource(R.string.otp_verify),
                onClick = { onVerify(code) },
                enabled = !busy && code.length == OTP_LENGTH,
            )
        },
    ) {
        OtpField(code = code, onChange = { code = it }, length = OTP_LENGTH)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.otp_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ErrorLine(errorCode)
        Spacer(Modifier.height(12.dp))
        // A resendAtMs of 0, which the ViewModel sets when the server gives no retry delay, yields
        // 0 seconds here, so the resend button shows at once.
        if (secondsLeft > 0) {
            Text(
                stringResource(R.string.otp_resend_in, secondsLeft),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Clears the typed code before asking for a new one, since the new challenge replaces
            // the one it was meant for.
            TextButton(onClick = { code = ""; onResend() }, enabled = !busy) {
                Text(stringResource(R.string.otp_resend))
            }
        }
    }
}

private const val OTP_LENGTH = 6

/**
 * Rounds up by adding 999 before dividing, so 1500ms left gives 2 and 1ms gives 1; the count
 * reaches 0 only once the time has passed, and any past time clamps to 0.
 */
private fun secondsUntil(atMs: Long): Int =
    ((atMs - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt()

/** Enrolled, but recording the consent failed: retry it (the step dots stay on the last step). */
@Composable
fun ConsentRetryScreen(busy: Boolean, errorCode: String?, onRetry: () -> Unit) {
    // The retry button is disabled while busy; work in the ViewModel also ignores calls while
    // another call runs.
    OnboardingPage(
        step = 5,
        title = stringResource(R.string.consent_retry_title),
        footer = {
            PrimaryButton(stringResource(R.string.consent_retry_button), onRetry, enabled = !busy)
        },
    ) {
        Text(stringResource(R.string.consent_retry_body), style = MaterialTheme.typography.bodyLarge)
        ErrorLine(errorCode)
    }
}

/** The session was lost ([reason] is the server's code): the device enrols again from the notice. */
@Composable
fun ReEnrolScreen(reason: String, onContinue: () -> Unit) {
    // Step 1 moves the step marker back to the start, as enrolment begins again from the notice.
    OnboardingPage(
        step = 1,
        title = stringResource(R.string.reenrol_title),
        footer = { PrimaryButton(stringResource(R.string.notice_continue), onContinue) },
    ) {
        // The server's reason code is passed as a format argument and shown as it is inside the
        // body text.
        InfoBanner(kind = BannerKind.WARN, text = stringResource(R.string.reenrol_body, reason))
    }
}
