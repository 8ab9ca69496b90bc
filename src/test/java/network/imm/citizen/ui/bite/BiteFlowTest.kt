/*
 * Walks the bite report wizard through Compose UI from home's report action against the stub
 * server. The wizard runs through the wash steps, the incident form, the facility page, first-dose
 * confirmation, and done. Tests check the screens reached and how many exposure reports the server
 * received. Covered cases are online, offline, incomplete and rejected submissions.
 */
package network.imm.citizen.ui.bite

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The bite report wizard, from home's report action against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class BiteFlowTest {
    /**
     * Order 0 makes the server rule the outer one, so the server and container exist before the
     * compose rule and outlive it.
     */
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Before
    fun launch() {
        // Each test starts from the launched activity on home.
        env.launch()
    }

    /**
     * Waits for the text, then clicks the index-th node that shows it, which is needed where the
     * same label appears several times. Pass scroll = false for texts not in a scrolling column.
     */
    private fun tap(text: String, index: Int = 0, scroll: Boolean = true) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text)[index].apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Resolves the id through env.string, so the label matches whatever language the app is
     * showing.
     */
    private fun tap(id: Int) = tap(env.string(id))

    /** Home → report → past the wash steps, onto the incident form. */
    private fun openForm() {
        tap(env.string(R.string.home_report_bite), scroll = false)
        tap(R.string.bite_wash_continue)
        compose.waitForText(env.string(R.string.bite_incident_title))
    }

    @Test
    fun dogBiteYesterdayStartsACourseAndOpensItsSchedule() {
        openForm()
        tap(R.string.bite_when_yesterday)
        tap(R.string.animal_dog)
        tap(R.string.site_hand)
        // "Yes" stands first under observation, then under bleeding.
        tap(env.string(R.string.tri_yes), index = 1)
        tap(R.string.bite_submit)

        // The facility page shows the clinician note and a distance once the report is accepted
        // online, and the offline notice must be absent.
        compose.waitForText(env.string(R.string.facility_rig_clinician_note))
        compose.waitForText(" km")
        compose.onNodeWithText(env.string(R.string.facility_queued_offline)).assertDoesNotExist()
        // Exactly one exposure call reached the server for the one submit.
        assertEquals(1, env.server.calls("/v1/exposures"))
        tap(R.string.facility_continue)

        tap(R.string.first_dose_confirm)
        compose.waitForText(env.string(R.string.bite_done_course_title))
        tap(R.string.action_done)

        // Confirming the first dose opens the new course's schedule at dose 1 of 5.
        compose.waitForText(env.string(R.string.course_progress, 1, 5))
    }

    @Test
    fun offlineReportIsQueuedSaysSoAndReachesDone() {
        openForm()
        // The server goes unreachable only after the form is open, so the report itself is what
        // fails to send.
        env.server.reachable = false
        tap(R.string.bite_when_today)
        tap(R.string.animal_cat)
        tap(R.string.bite_submit)

        compose.waitForText(env.string(R.string.facility_queued_offline))
        compose.onNodeWithText(env.string(R.string.facility_offline_fallback)).assertExists()
        // The offline report is held as one pending op rather than lost.
        assertEquals(1, runBlocking { env.container.household.pendingOpCount.first() })
        tap(R.string.facility_continue)
        tap(R.string.first_dose_not_yet)
        compose.waitForText(env.string(R.string.bite_done_saved_title))
        tap(R.string.action_done)
        compose.waitForText(env.string(R.string.home_report_bite))
        // Nothing was posted to the server for the queued report.
        assertEquals(0, env.server.calls("/v1/exposures"))
    }

    @Test
    fun incompleteFormSendsNothing() {
        openForm()
        tap(R.string.animal_dog)
        tap(R.string.site_face)
        // Time of bite is left unchosen, so submit must be disabled even with animal and site
        // picked.
        val submit = compose.onNodeWithText(env.string(R.string.bite_submit)).performScrollTo()
        // Clicking the disabled button must neither send nor leave the form.
        submit.assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertEquals(0, env.server.calls("/v1/exposures"))
        compose.onNodeWithText(env.string(R.string.bite_incident_title)).assertExists()

        tap(R.string.bite_when_today)
        // Reuses the node found above: choosing a time is the last missing field and enables
        // submit.
        submit.assertIsEnabled()
    }

    @Test
    fun serverRejectionShowsItsMessageAndStaysOnTheForm() {
        // The rejection is arranged before the form opens, so the one submit meets it.
        env.server.rejectNext("/v1/exposures", 422, "VALIDATION_FAILED", retryable = false)
        openForm()
        tap(R.string.bite_when_today)
        tap(R.string.animal_monkey)
        tap(R.string.bite_submit)

        // The message shows beside the button the user pressed, not above the scrolled form.
        compose.waitForText(BiteErrors.reportRejected("VALIDATION_FAILED"))
        compose.onNodeWithText(BiteErrors.reportRejected("VALIDATION_FAILED")).assertIsDisplayed()
        // A rejected report never advances to the facility page.
        compose.onNodeWithText(env.string(R.string.facility_continue)).assertDoesNotExist()
    }
}
