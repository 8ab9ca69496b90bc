/*
 * Builds the citizen app's navigation graph as a NavGraphBuilder extension lambda that captures an
 * AppContainer and receives the NavHostController. Each argument route reads its path argument,
 * using an empty string when it is absent. It then gets a view model scoped to that back-stack
 * entry from a factory fed by the container, and passes the collected state to the screen. The
 * bite wizard leaves by opening a schedule or by going back to home. Settings is composed on its
 * own, wiring consent withdrawal, notification and language prefs, the household's pending-op
 * count and sign-out onto a main-thread coroutine scope.
 */
package network.imm.citizen

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.IOException
import network.imm.citizen.data.api.WithdrawConsentResponse
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.ui.bite.BiteReportFlow
import network.imm.citizen.ui.bite.BiteViewModel
import network.imm.citizen.ui.bite.biteViewModelFactory
import network.imm.citizen.ui.record.RecordScreen
import network.imm.citizen.ui.record.RecordViewModel
import network.imm.citizen.ui.record.recordViewModelFactory
import network.imm.citizen.ui.schedule.ScheduleScreen
import network.imm.citizen.ui.schedule.ScheduleViewModel
import network.imm.citizen.ui.schedule.scheduleViewModelFactory
import network.imm.citizen.ui.settings.NotifyPrefs
import network.imm.citizen.ui.settings.PURPOSES
import network.imm.citizen.ui.settings.RetainedPurposeUi
import network.imm.citizen.ui.settings.SettingsRoute
import network.imm.citizen.ui.settings.SettingsViewModel
import network.imm.citizen.ui.settings.WithdrawConsentAction
import network.imm.citizen.ui.settings.WithdrawResultUi
import network.imm.citizen.ui.settings.settingsViewModelFactory
import network.imm.citizen.ui.share.ShareScreen
import network.imm.citizen.ui.share.ShareViewModel
import network.imm.citizen.ui.share.shareViewModelFactory

/**
 * Citizen-app navigation destinations.
 */
internal fun citizenDestinations(container: AppContainer): NavGraphBuilder.(NavHostController) -> Unit = { nav ->
    composable(
        route = Routes.SCHEDULE_PATTERN,
    ) { backStackEntry ->
        val courseId = backStackEntry.arguments?.getString("courseId").orEmpty()
        // Scoping to backStackEntry gives each entry of this route its own view model, kept across
        // recomposition and cleared when the entry leaves the back stack. The factory only runs
        // when no instance exists yet, so courseId is fixed at creation.
        val vm: ScheduleViewModel = viewModel(
            viewModelStoreOwner = backStackEntry,
            factory = scheduleViewModelFactory(container.courses, courseId),
        )
        val state by vm.state.collectAsState()
        // collectAsState recomposes the screen on every emission of the state flow, and retry
        // calls refresh on the same instance.
        ScheduleScreen(state = state, onRetry = vm::refresh)
    }
    // Share-with-responders.
    composable(
        route = Routes.SHARE_PATTERN,
    ) { backStackEntry ->
        val beneficiaryId = backStackEntry.arguments?.getString("beneficiaryId").orEmpty()
        // Uses the same per-entry scoping as the schedule route, keyed only by beneficiaryId.
        val vm: ShareViewModel = viewModel(
            viewModelStoreOwner = backStackEntry,
            factory = shareViewModelFactory(container.share, beneficiaryId),
        )
        val state by vm.state.collectAsState()
        ShareScreen(
            overview = state,
            onPreauthChange = vm::setPreauth,
            onRetry = vm::retry,
        )
    }
    // Report-a-bite wizard.
    composable(
        route = Routes.BITE_PATTERN,
    ) { backStackEntry ->
        val beneficiaryId = backStackEntry.arguments?.getString("beneficiaryId").orEmpty()
        val vm: BiteViewModel = viewModel(
            viewModelStoreOwner = backStackEntry,
            factory = biteViewModelFactory(container.exposures, container.api, beneficiaryId),
        )
        // remember keyed on nav and beneficiaryId keeps one callback instance across
        // recompositions, and makes a new one only when either key changes.
        BiteReportFlow(
            viewModel = vm,
            // Opens the schedule for the given course, otherwise returns to home.
            onOpenSchedule = remember(nav, beneficiaryId) {
                { courseId: String? ->
                    if (courseId != null) {
                        // popUpTo(Routes.HOME) is not inclusive, so it pops the wizard and
                        // anything above home but keeps home, then pushes the schedule. Back from
                        // the schedule therefore returns to home, not into the wizard.
                        nav.navigate(Routes.schedule(beneficiaryId, courseId)) {
                            popUpTo(Routes.HOME)
                        }
                    } else nav.popBackStack(Routes.HOME, inclusive = false)
                }
            },
        )
    }
    // The device-held record.
    composable(
        route = Routes.RECORD_PATTERN,
    ) { backStackEntry ->
        val beneficiaryId = backStackEntry.arguments?.getString("beneficiaryId").orEmpty()
        // The record view model draws on three container members, all bound to the same
        // beneficiaryId.
        val vm: RecordViewModel = viewModel(
            viewModelStoreOwner = backStackEntry,
            factory = recordViewModelFactory(
                household = container.household,
                courses = container.courses,
                share = container.share,
                beneficiaryId = beneficiaryId,
            ),
        )
        val state by vm.state.collectAsState()
        RecordScreen(state = state, onRetry = vm::refresh, onLoadMoreAccess = vm::loadMoreAccessLog)
    }
    // Settings & Notifications.
    composable(Routes.SETTINGS) {
        // Settings takes no route arguments, so it needs no extraction here.
        SettingsDestination(container = container)
    }
}

/**
 * Composes the Settings & Notifications surface with its VM, the withdraw-consent
 * action, the device-local notify prefs and the language setting.
 */
@Composable
private fun SettingsDestination(container: AppContainer) {
    val context = LocalContext.current
    // SupervisorJob keeps one failed launch from cancelling the others. The scope is made once per
    // container and nothing here cancels it, so launched sign-outs keep running after this
    // composable leaves composition.
    val scope = remember(container) { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    // Maps the withdraw-consent response into the result the screen renders.
    val withdraw: WithdrawConsentAction = remember(container, context) {
        object : WithdrawConsentAction {
            @Throws(IOException::class)
            override suspend fun withdraw(exclusions: List<String>): WithdrawResultUi {
                // A null response from the session is turned into an IOException, which is the
                // failure seen by whoever calls withdraw.
                val resp: WithdrawConsentResponse =
                    container.session.withdrawConsent(exclusions)
                        ?: throw IOException("no consent id on this device")
                // safetyTaskCreated is true whenever the response carries any non-null safety task
                // id.
                return WithdrawResultUi(
                    withdrawnAt = resp.withdrawnAt,
                    retained = resp.retainedPurposes.map { r ->
                        val label = PURPOSES.find { it.code == r.purpose }
                            ?.let { context.getString(it.titleRes) } ?: r.purpose
                        // Each retained purpose code is matched against PURPOSES to show its
                        // localized title. A code not found there is shown as the raw code string.
                        RetainedPurposeUi(label, r.legalBasis, r.explanation)
                    },
                    safetyTaskCreated = resp.safetyTaskId != null,
                )
            }
        }
    }
    // NotifyPrefs gets the application context rather than the activity. The initial language
    // falls back to ENGLISH when LocalePrefs has none saved.
    val vm: SettingsViewModel = viewModel(
        factory = settingsViewModelFactory(
            notifyPrefs = NotifyPrefs(context.applicationContext),
            securePrefs = container.prefs,
            withdrawAction = withdraw,
            initialLanguage = LocalePrefs.language(context) ?: LocalePrefs.ENGLISH,
            supportedTags = LocalePrefs.SUPPORTED,
            persistLanguage = remember(context) { { tag: String -> LocalePrefs.setLanguage(context, tag) } },
        ),
    )
    // Shows zero pending operations until the household flow first emits.
    val pending by container.household.pendingOpCount.collectAsState(initial = 0)
    // Account deletion and sign-out both launch the same container.signOut call on the shared
    // scope. A language change recreates the hosting activity so its resources reload, and does
    // nothing when the context is not an Activity.
    SettingsRoute(
        viewModel = vm,
        onRequestAccountDeletion = remember(scope, container) { { scope.launch { container.signOut() } } },
        onSignOut = remember(scope, container) { { scope.launch { container.signOut() } } },
        pendingOps = pending,
        // Recreates the hosting activity, if any.
        onLanguageChanged = remember(context) {
            { (context as? Activity)?.recreate() }
        },
    )
}
