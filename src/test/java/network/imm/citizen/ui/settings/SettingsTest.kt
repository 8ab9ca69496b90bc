/*
 * Exercises the settings screen opened from home's settings icon: language, reminder channels,
 * quiet hours, consent withdrawal, sign-out and account deletion. The app is launched before each
 * test, and each test opens settings itself. Results are checked both on screen and where they are
 * stored: NotifyPrefs, LocalePrefs, the app's database and the server's records. Sign-out and
 * deletion must both end on onboarding with the session in NeedsOnboarding, which assertOnboarding
 * checks.
 */
package network.imm.citizen.ui.settings

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.repo.AddMemberOutcome
import network.imm.citizen.data.repo.AuthState
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Settings from home → settings, against the stand-in server with an enrolled account. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Before
    fun launch() {
        env.launch()
    }

    /**
     * Scrolling to the node also fails the test if no node shows that text.
     */
    private fun text(id: Int, vararg args: Any): SemanticsNodeInteraction =
        compose.onNodeWithText(env.string(id, *args)).performScrollTo()

    private fun openSettings() {
        compose.onNodeWithContentDescription(env.string(R.string.settings_title)).performClick()
        // An exact match on the reminders heading marks the screen as open.
        compose.waitForText(env.string(R.string.settings_reminders), substring = false)
    }

    /** The reminder switches, in [ChannelOption] order. */
    private fun channelSwitch(option: ChannelOption) =
        compose.onAllNodes(isToggleable())[option.ordinal].performScrollTo()

    private fun assertOnboarding() {
        compose.waitForText(env.string(R.string.notice_title), substring = false)
        // The session state must have changed as well, not only the screen.
        assertEquals(AuthState.NeedsOnboarding, env.container.session.state.value)
        compose.onNodeWithText(env.string(R.string.settings_title)).assertDoesNotExist()
    }

    @Test
    fun choosingMalayalamStoresItAndShowsSettingsAndHomeInIt() {
        openSettings()
        compose.onNodeWithText("മലയാളം").performClick()
        // The activity is recreated in Malayalam.
        assertNotEquals(env.app.getString(R.string.settings_reminders), env.string(R.string.settings_reminders))
        compose.waitForText(env.string(R.string.settings_reminders), substring = false)
        // The choice is stored as the language code "ml".
        assertEquals("ml", LocalePrefs.language(env.app))
        compose.onNodeWithText("മലയാളം").assertIsSelected()

        // Back from the recreated settings must still reach home.
        env.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(env.string(R.string.home_report_bite))
    }

    @Test
    fun switchingSmsOffIsStoredAndSurvivesARelaunch() {
        openSettings()
        channelSwitch(ChannelOption.SMS).performClick()
        // The preference is written as soon as the switch is clicked, before any relaunch.
        assertFalse(NotifyPrefs(env.app).channelEnabled("SMS"))
        // Only one channel is off, so no warning.
        compose.onNodeWithText(env.string(R.string.settings_all_channels_off)).assertDoesNotExist()

        // Relaunching proves the off state is read back from storage rather than kept in memory.
        env.launch() // closes the first activity
        openSettings()
        channelSwitch(ChannelOption.SMS).assertIsOff()
    }

    @Test
    fun allChannelsOffShowsTheWarning() {
        openSettings()
        // Each channel switch is clicked once, in ChannelOption order.
        ChannelOption.entries.forEach { channelSwitch(it).performClick() }
        text(R.string.settings_all_channels_off)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone
    fun quietHourSteppersMoveByAnHourAndAreStored() {
        openSettings()
        // From −, From +, Until −, Until + (the default window is 9:00 pm – 7:00 am), each whole on
        // screen at 360 dp.
        val steppers = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(env.string(R.string.settings_quiet_from))))
        // Scrolling to the last stepper first lets all four be checked as displayed together.
        steppers[3].performScrollTo()
        (0..3).forEach { steppers[it].assertIsDisplayed() }
        // From + moves the start from 9:00 pm to 10:00 pm.
        steppers[1].performClick()
        // Until − moves the end from 7:00 am to 6:00 am.
        steppers[2].performClick()
        steppers[3].performClick()
        // Two Until + steps move it on to 8:00 am.
        steppers[3].performClick()
        text(R.string.settings_quiet_window, "10:00 pm – 8:00 am")
        val prefs = NotifyPrefs(env.app)
        // Both bounds are stored as minutes past midnight: 22 × 60 = 1320 and 8 × 60 = 480.
        assertEquals(22 * 60, prefs.quietStartMinute)
        assertEquals(8 * 60, prefs.quietEndMinute)
    }

    @Test
    fun withdrawingResearchShowsWhatIsKeptAndItsLegalBasis() {
        openSettings()
        text(R.string.settings_consent_row).performClick()
        // The research switch is found through its sibling title, since the switches have no text
        // of their own.
        compose.onNode(isToggleable() and hasAnySibling(hasText(env.string(R.string.purpose_research_title))))
            .performScrollTo().performClick()
        text(R.string.consent_withdraw_selected).performClick()
        // Limiting the match to the dialog picks the confirm button over any same-labelled text
        // behind it.
        compose.onNode(hasText(env.string(R.string.consent_confirm_action)) and hasAnyAncestor(isDialog())).performClick()

        compose.waitForText(env.string(R.string.consent_result_title), substring = false)
        // The server records exactly the purposes the app asked to withdraw.
        assertEquals(listOf("RESEARCH"), env.server.withdrawnPurposes())
        // What the consent held and the law keeps continues, under its legal basis.
        text(R.string.purpose_core_title)
        // The server answers CORE_SERVICE as retained under LEGAL_OBLIGATION, and the screen must
        // show that basis.
        text(R.string.consent_continues_under, "LEGAL_OBLIGATION")
        // The server lists only retained purposes that the consent still holds, and this test
        // expects reporting not among them.
        compose.onNodeWithText(env.string(R.string.purpose_reporting_title)).assertDoesNotExist()
    }

    @Test
    fun signOutWithAQueuedOperationWarnsWithItsCountThenWipesAndShowsOnboarding() {
        // Cutting the server first means the member cannot be sent, so it stays queued locally.
        env.server.reachable = false
        val queued = runBlocking {
            env.container.household.addMember(CreateBeneficiaryRequest("Asha", relationship = "CHILD"), "en")
        }
        assertTrue(queued is AddMemberOutcome.Queued)
        openSettings()
        text(R.string.settings_sign_out).performClick()
        // The plural is chosen for a count of 1 and formatted with that count.
        val warning = env.app.resources.getQuantityString(R.plurals.sign_out_pending_warning, 1, 1)
        compose.onNodeWithText(warning).assertExists()
        // The dialog's sign-out button is picked rather than the settings row with the same label.
        compose.onNode(hasText(env.string(R.string.settings_sign_out)) and hasAnyAncestor(isDialog())).performClick()

        assertOnboarding()
        runBlocking {
            // Both the household members and the pending-operation queue must be wiped.
            assertTrue(env.container.db.household().members().first().isEmpty())
            assertTrue(env.container.db.pendingOps().pendingOrdered().isEmpty())
        }
    }

    @Test
    fun deletionStaysDisabledUntilTheConfirmationWordIsTypedThenShowsOnboarding() {
        openSettings()
        text(R.string.delete_title).performClick()
        val delete = compose.onNodeWithText(env.string(R.string.delete_confirm_action)).performScrollTo()
        delete.assertIsNotEnabled()
        val field = compose.onNode(hasSetTextAction())
        // The lowercase word must leave the button disabled, so the match is case-sensitive.
        field.performTextInput(DELETE_CONFIRM_WORD.lowercase())
        delete.assertIsNotEnabled()
        // The field is cleared so the exact word replaces the lowercase one rather than being
        // appended.
        field.performTextClearance()
        field.performTextInput(DELETE_CONFIRM_WORD)
        delete.performScrollTo().assertIsEnabled().performClick()

        assertOnboarding()
    }
}
