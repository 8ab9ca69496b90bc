/*
 * Jetpack Compose screens for an onboarding flow. A host composable reads the current step from
 * the view model's observed UI state and shows one screen per step. It wires each screen's
 * callbacks to view-model methods, so the view model alone advances the flow. If a re-enrolment
 * reason is given, an explanation screen replaces the flow until the session starts re-enrolment.
 * Most steps share one page skeleton: step dots on top, a scrolling body and an optional pinned
 * footer. The consent screen keeps its affirmation tick in local state, while the chosen optional
 * purposes live in the view model.
 */
package network.imm.citizen.ui.onboarding

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import network.imm.citizen.AppContainer
import network.imm.citizen.R
import network.imm.citizen.data.api.ConsentPurposes
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.data.repo.NOTICE_VERSION
import network.imm.citizen.ui.kit.AppCard
import network.imm.citizen.ui.kit.PrimaryButton
import network.imm.citizen.ui.kit.ScreenTitle
import network.imm.citizen.ui.kit.SectionLabel
import network.imm.citizen.ui.kit.StepDots

/** Total onboarding steps shown by the [StepDots] indicator. */
const val ONBOARDING_STEPS = 5

/**
 * Horizontal inset shared by the step dots, the scrolling body and the footer, so all three line
 * up on the same edge.
 */
val Gutter = 20.dp

/** The onboarding flow host: picks the screen matching the current step. */
@Composable
fun OnboardingFlow(container: AppContainer, defaultPhone: String? = null, reEnrolReason: String? = null) {
    // A lost session first explains why; continuing clears it, and the flow below enrols afresh.
    if (reEnrolReason != null) {
        // The callback is a reference to the session's method, so tapping continue acts on the
        // session directly rather than through the view model.
        ReEnrolScreen(reEnrolReason, onContinue = container.session::beginReEnrolment)
        // Returning here means the view model below is never obtained while a re-enrolment reason
        // is present.
        return
    }
    // The factory builds the view model from the container's dependencies; viewModel() keeps one
    // instance per owner, so its state outlives recomposition.
    val vm: OnboardingViewModel = viewModel(factory = OnboardingViewModel.factory(container))
    // Every new UI state recomposes this function, and a changed step swaps the whole screen.
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    when (ui.step) {
        // The stored language is read before it is overwritten, because only a real change should
        // re-create the activity. For example, stored "hi" and a tap on Hindi gives no re-create,
        // while a first run with nothing stored always re-creates, since null differs from any
        // code. languageChosen runs before recreate, so the step advance is requested before the
        // activity is rebuilt.
        OnboardingStep.LANGUAGE -> LanguageScreen(onChosen = { code ->
            val sameLocale = LocalePrefs.language(context) == code
            LocalePrefs.setLanguage(context, code)
            vm.languageChosen()
            // Re-create the activity so the newly chosen locale is applied right away.
            if (!sameLocale) (context as? Activity)?.recreate()
        })
        OnboardingStep.NOTICE -> NoticeScreen(onContinue = vm::noticeRead)
        OnboardingStep.CONSENT -> ConsentScreen(
            optionalPurposes = ui.optionalPurposes,
            onToggle = vm::toggleOptionalPurpose,
            onAgree = vm::consentGiven,
        )
        // defaultPhone is passed through unchanged as a starting value for the phone entry.
        OnboardingStep.PHONE -> PhoneScreen(ui.busy, ui.errorCode, defaultPhone, onSend = vm::submitPhone)
        // The OTP screen gets the number the view model holds, plus the resend time, busy flag and
        // error code, all from the same UI state.
        OnboardingStep.OTP -> OtpScreen(
            phone = ui.phone,
            busy = ui.busy,
            errorCode = ui.errorCode,
            resendAtMs = ui.resendAtMs,
            onVerify = { code -> vm.submitCode(code, LocalePrefs.language(context) ?: LocalePrefs.ENGLISH) },
            onResend = vm::resendCode,
        )
        // Retrying consent sends the language with the same English fallback as code verification.
        OnboardingStep.CONSENT_RETRY -> ConsentRetryScreen(
            busy = ui.busy,
            errorCode = ui.errorCode,
            onRetry = { vm.retryConsent(LocalePrefs.language(context) ?: LocalePrefs.ENGLISH) },
        )
    }
}

/**
 * Shared onboarding page skeleton: a scrolling content column under the [StepDots]
 * indicator and an optional pinned [footer] (CTA). Screens pass only their content
 * (and optional footer).
 */
@Composable
fun OnboardingPage(
    step: Int,
    title: String,
    subtitle: String? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column fills the screen, and its children are stacked top to bottom: dots, body,
    // then the optional footer.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The dots sit outside the scrolling column, so they stay visible while the body scrolls.
        StepDots(step, ONBOARDING_STEPS, Modifier.padding(start = Gutter, top = 16.dp))
        // weight(1f) gives the body all height left after the dots and footer, which keeps the
        // footer pinned to the bottom. Padding comes after verticalScroll, so the inset is applied
        // inside the scrolled content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Gutter),
        ) {
            ScreenTitle(title, subtitle = subtitle)
            content()
            // Trailing space keeps the last content item clear of the divider or the screen edge
            // when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
        // With no footer, neither the divider nor the footer padding is drawn, and the body
        // reaches the bottom.
        if (footer != null) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(Modifier.padding(horizontal = Gutter, vertical = 12.dp)) { footer() }
        }
    }
}

/** Step 1 — brand intro: pick the reading language (English / हिन्दी / മലയാളം). */
@Composable
fun LanguageScreen(onChosen: (String) -> Unit) {
    // This screen builds its own column instead of OnboardingPage, so the dots scroll with the
    // content and there is no footer.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Gutter),
    ) {
        // The step number is fixed at 1 here, matching the first step of ONBOARDING_STEPS.
        StepDots(current = 1, total = ONBOARDING_STEPS, modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(48.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.ic_brand_mark),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Spacer(Modifier.height(40.dp))
        // Each label is written in its own script, so it is readable before any locale is applied;
        // the callback receives the matching LocalePrefs code.
        LanguageChoice("English") { onChosen(LocalePrefs.ENGLISH) }
        Spacer(Modifier.height(12.dp))
        LanguageChoice("हिन्दी") { onChosen(LocalePrefs.HINDI) }
        Spacer(Modifier.height(12.dp))
        LanguageChoice("മലയാളം") { onChosen(LocalePrefs.MALAYALAM) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A clickable card holding one language label; the whole card is the tap target.
 */
@Composable
private fun LanguageChoice(label: String, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}

/** Step 2 — the data-processing notice. */
@Composable
fun NoticeScreen(onContinue: () -> Unit) {
    // The subtitle formats NOTICE_VERSION into a localized label. The continue button in the
    // pinned footer is always enabled.
    OnboardingPage(
        step = 2,
        title = stringResource(R.string.notice_title),
        subtitle = stringResource(R.string.notice_version_label, NOTICE_VERSION),
        footer = { PrimaryButton(stringResource(R.string.notice_continue), onContinue) },
    ) {
        // These two purpose titles reuse the same string resources as the required-purpose cards
        // on the consent screen.
        PurposeCard(
            icon = Icons.Filled.History,
            titleRes = R.string.notice_purpose_core_title,
            bodyRes = R.string.notice_purpose_core_body,
        )
        Spacer(Modifier.height(12.dp))
        PurposeCard(
            icon = Icons.Outlined.NotificationsNone,
            titleRes = R.string.notice_purpose_reminders_title,
            bodyRes = R.string.notice_purpose_reminders_body,
        )
        Spacer(Modifier.height(20.dp))
        AppCard {
            Text(
                stringResource(R.string.notice_retention_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.notice_retention_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.notice_privacy_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.notice_rights_body),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * A card with a round icon badge on the left and a title with a body text on the right.
 */
@Composable
private fun PurposeCard(icon: ImageVector, titleRes: Int, bodyRes: Int) {
    AppCard {
        Row(verticalAlignment = Alignment.Top) {
            // clip comes before background, so the fill is painted inside the circle rather than
            // as a square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                    modifier = Modifier.size(22.dp),
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text take the width left after the badge and wrap instead of
            // pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(bodyRes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Step 3 — explicit granular consent: required purposes + optional opt-ins + affirmation. */
@Composable
fun ConsentScreen(
    optionalPurposes: Set<String>,
    onToggle: (String) -> Unit,
    onAgree: () -> Unit,
) {
    // The affirmation tick is held only in this composable, not in the view model, so it starts
    // unticked whenever this screen enters composition again.
    var affirmed by remember { mutableStateOf(false) }
    // No footer is passed, so the agree button scrolls with the content instead of being pinned.
    OnboardingPage(
        step = 3,
        title = stringResource(R.string.consent_title),
    ) {
        Text(stringResource(R.string.consent_statement), style = MaterialTheme.typography.bodyLarge)
        SectionLabel(stringResource(R.string.consent_section_required))
        // Required purposes have no control; they are always shown as included.
        RequiredPurposeCard(R.string.notice_purpose_core_title)
        Spacer(Modifier.height(8.dp))
        RequiredPurposeCard(R.string.notice_purpose_reminders_title)
        SectionLabel(stringResource(R.string.consent_section_optional))
        // Each switch state comes from membership in the view model's set. A toggle sends only the
        // purpose key, and the view model decides the new set.
        OptionalPurposeCard(
            checked = ConsentPurposes.RESEARCH in optionalPurposes,
            labelRes = R.string.consent_optional_research,
            onToggle = { onToggle(ConsentPurposes.RESEARCH) },
        )
        Spacer(Modifier.height(8.dp))
        OptionalPurposeCard(
            checked = ConsentPurposes.SERVICE_IMPROVEMENT in optionalPurposes,
            labelRes = R.string.consent_optional_improvement,
            onToggle = { onToggle(ConsentPurposes.SERVICE_IMPROVEMENT) },
        )
        Spacer(Modifier.height(24.dp))
        AffirmCard(affirmed = affirmed, onToggle = { affirmed = !affirmed })
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.consent_withdraw_note),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        // Agreeing is allowed only once the tick is set; optional purposes may stay off.
        PrimaryButton(
            text = stringResource(R.string.consent_agree),
            onClick = onAgree,
            enabled = affirmed,
        )
    }
}

/**
 * A non-clickable tinted surface with a check icon, used to show a purpose that cannot be turned
 * off.
 */
@Composable
private fun RequiredPurposeCard(titleRes: Int) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Both the card tap and the switch call the same toggle and ignore the switch's new value, so the
 * displayed state changes only when optionalPurposes changes.
 */
@Composable
private fun OptionalPurposeCard(checked: Boolean, labelRes: Int, onToggle: () -> Unit) {
    AppCard(onClick = onToggle) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(labelRes), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.width(12.dp))
            Switch(checked = checked, onCheckedChange = { onToggle() })
        }
    }
}

/**
 * Like the optional card, the card tap and the checkbox both flip the flag through onToggle; the
 * boolean passed by the checkbox is ignored.
 */
@Composable
private fun AffirmCard(affirmed: Boolean, onToggle: () -> Unit) {
    AppCard(onClick = onToggle) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = affirmed, onCheckedChange = { onToggle() })
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.consent_affirm), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
