package network.imm.citizen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import network.imm.citizen.data.repo.AuthState
import network.imm.citizen.ui.home.AddMemberScreen
import network.imm.citizen.ui.home.HomeScreen
import network.imm.citizen.ui.home.HomeViewModel
import network.imm.citizen.ui.onboarding.OnboardingFlow

/**
 * Navigates to [route], silently ignoring routes that are not registered in the graph.
 */
fun NavHostController.navigateIfRegistered(route: String) {
  // navigate throws IllegalArgumentException when no destination matches the route. The schedule,
  // bite, share, record and settings routes exist only if extraDestinations registers them, so an
  // unregistered one leaves the current screen in place.
  try {
    navigate(route)
  } catch (e: IllegalArgumentException) {
    // Destination not part of the graph; stay where we are.
  }
}

/**
 * Root composable. Renders onboarding or the enrolled home graph depending on session state;
 * [extraDestinations] adds further destinations to the enrolled graph.
 */
@Composable
fun VaxWinNavGraph(
  container: AppContainer,
  extraDestinations: NavGraphBuilder.(NavHostController) -> Unit = {},
) {
  val state by container.session.state.collectAsState()

  // Any change of session state swaps the whole tree, so the enrolled back stack is dropped when
  // re-enrolment is required.
  when (val s = state) {
    is AuthState.Active -> {
      EnrolledNavHost(container, extraDestinations)
    }
    is AuthState.ReEnrolRequired -> {
      OnboardingFlow(container = container, reEnrolReason = s.reasonCode)
    }
    AuthState.NeedsOnboarding -> {
      OnboardingFlow(container = container)
    }
  }
}

@Composable
private fun EnrolledNavHost(
  container: AppContainer,
  extraDestinations: NavGraphBuilder.(NavHostController) -> Unit,
) {
  val navController = rememberNavController()
  // Scoped to the surrounding ViewModelStoreOwner so both destinations share one HomeViewModel.
  // This is taken outside NavHost on purpose; inside a composable block each back stack entry
  // would get its own instance.
  val homeVm: HomeViewModel = viewModel(
    factory = HomeViewModel.factory(container),
  )

  NavHost(navController = navController, startDestination = Routes.HOME) {
    composable(Routes.HOME) {
      // Each time home shows (again), the household is re-pulled from the server.
      LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { homeVm.refresh() }
      HomeScreen(
        vm = homeVm,
        onAddBeneficiary = { navController.navigate(Routes.ADD_MEMBER) },
        onOpenSchedule = { beneficiaryId, courseId ->
          navController.navigateIfRegistered(Routes.schedule(beneficiaryId, courseId))
        },
        onOpenBite = { beneficiaryId ->
          navController.navigateIfRegistered(Routes.bite(beneficiaryId))
        },
        onOpenShare = { beneficiaryId ->
          navController.navigateIfRegistered(Routes.share(beneficiaryId))
        },
        onOpenRecord = { beneficiaryId ->
          navController.navigateIfRegistered(Routes.record(beneficiaryId))
        },
        onOpenSettings = { navController.navigateIfRegistered(Routes.SETTINGS) },
      )
    }
    // AddMemberScreen writes into the same homeVm, so HomeScreen sees the new member after the
    // pop.
    composable(Routes.ADD_MEMBER) {
      AddMemberScreen(vm = homeVm, onDone = { navController.popBackStack() })
    }
    // Routes added here must use the Routes patterns, or the navigateIfRegistered calls above
    // never reach them.
    extraDestinations(navController)
  }
}
