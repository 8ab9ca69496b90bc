/*
 * Drives the household home and the add-member form in Compose against the stub server. The tests
 * seed members and courses on the server, or toggle reachability, before launching the activity.
 * They then check what home lists, what the server holds and what sits in the outbox. Some steps
 * call the household repository or the SyncWorker directly to set up states that are awkward to
 * reach through the UI, such as a consent failing after creation or a sync conflict.
 */
package network.imm.citizen.ui.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.repo.AddMemberOutcome
import network.imm.citizen.data.sync.SyncWorker
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Household home and add member, from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Today's civil date in IST; !! throws if the conversion returns null.
     */
    private val today: LocalDate = CivilDate.todayInIST().toLocalDateOrNull()!!

    /**
     * Checks for any matching node without failing when none exists, unlike an assertion.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to ten seconds until no node contains the text, even as a substring.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { !has(hasText(text, substring = true)) }

    /** Scrolls the home list to [text] (cards below the fold are not composed) and returns it. */
    private fun homeItem(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let {
        // The lookup runs after the scroll, so the node is composed by the time it is returned.
        compose.onNodeWithText(text)
    }

    /**
     * Needs a launched activity; scenario!! throws before env.launch().
     */
    private fun back() = env.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Clicks the text [id] once shown; [scroll] when it lies in a scrolling column. */
    private fun tap(id: Int, scroll: Boolean = true) {
        compose.waitForText(env.string(id))
        compose.onNodeWithText(env.string(id)).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * The add-member entry sits in the home list, so it is reached through homeItem's scroll.
     */
    private fun openForm() {
        compose.waitForText(env.string(R.string.home_add_member))
        homeItem(env.string(R.string.home_add_member)).performClick()
        compose.waitForText(env.string(R.string.add_member_save))
    }

    /**
     * Finds an editable field by its label text, since several fields share the set-text action.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(env.string(label)))

    /**
     * An empty name types nothing, so the required-field path can be tested. A date fills the
     * separate day, month and year fields, and every call picks the child relationship before
     * saving.
     */
    private fun fillForm(name: String, dob: LocalDate? = null) {
        if (name.isNotEmpty()) field(R.string.add_member_name).performTextInput(name)
        dob?.let {
            field(R.string.add_member_dob_day).performTextInput("${it.dayOfMonth}")
            field(R.string.add_member_dob_month).performTextInput("${it.monthValue}")
            field(R.string.add_member_dob_year).performTextInput("${it.year}")
        }
        tap(R.string.rel_child)
        tap(R.string.add_member_save)
    }

    @Test
    fun membersAreListedWithTheirNextActionAndACourseOpensItsSchedule() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        // A first dose ten days back leaves the next dose overdue.
        val course = env.server.seedCourse(ravi, firstDoseOn = today.minusDays(10))
        env.launch()
        compose.waitForText("Ravi")
        homeItem(env.string(R.string.next_dose_overdue))
        // The header's last-sync line appears once the household has been fetched.
        compose.waitForText(env.string(R.string.sync_as_of, ""))
        // The holder has nothing due.
        homeItem(env.string(R.string.next_none))
        homeItem(env.string(R.string.course_progress, 1, 5)).performClick()
        // The course screen has opened once the server saw its fetch and home's report action has
        // gone.
        compose.waitUntil(10_000) { env.server.calls("/v1/courses/$course") > 0 && !has(hasText(env.string(R.string.home_report_bite))) }
    }

    @Test
    fun addingAMemberOnlineListsIt() {
        env.launch()
        openForm()
        // A birth date three years before today is accepted.
        fillForm("Nila", today.minusYears(3))
        compose.waitForText(env.string(R.string.home_report_bite))
        homeItem("Nila")
        assertTrue("Nila" in env.server.householdNames(env.phone))
        // An online add leaves no pending-sync marker.
        assertFalse(has(hasText(env.string(R.string.member_pending_sync))))
    }

    @Test
    fun offlineTheHeaderSaysSoAndAnAddedMemberWaitsAsOnePendingOperation() {
        // Offline from launch, so the header shows the offline note and a never-synced line.
        env.server.reachable = false
        env.launch()
        compose.waitForText(env.string(R.string.home_offline_note))
        compose.waitForText(env.string(R.string.sync_never))
        openForm()
        fillForm("Kiran")
        // The plural with quantity 1 shows that exactly one op waits.
        compose.waitForText(env.app.resources.getQuantityString(R.plurals.sync_pending_ops, 1, 1))
        homeItem("Kiran")
        homeItem(env.string(R.string.member_pending_sync))
        // The offline add reached only the local store.
        assertFalse("Kiran" in env.server.householdNames(env.phone))

        // Back online, a refresh clears the offline note.
        env.server.reachable = true
        compose.onNode(hasContentDescription(env.string(R.string.home_refresh))).performClick()
        waitGone(env.string(R.string.home_offline_note))
    }

    @Test
    fun anEmptyNameShowsTheRequiredMessageAndSendsNothing() {
        env.launch()
        openForm()
        fillForm("")
        compose.waitForText(env.string(R.string.add_member_name_required))
        // The required-name check runs locally; no create call is made.
        assertEquals(0, env.server.calls("/v1/beneficiaries"))
    }

    @Test
    fun impossibleOrFutureDatesAreRefusedAndARejectionStaysOnTheForm() {
        env.launch()
        openForm()
        field(R.string.add_member_name).performTextInput("Tara")
        // Two refused dates: 31 February 2020 cannot exist, and 1 January of next year lies in the
        // future.
        for ((d, m, y) in listOf(Triple("31", "2", "2020"), Triple("1", "1", "${today.year + 1}"))) {
            field(R.string.add_member_dob_day).performTextInput(d)
            field(R.string.add_member_dob_month).performTextInput(m)
            field(R.string.add_member_dob_year).performTextInput(y)
            tap(R.string.add_member_save)
            compose.waitForText(env.string(R.string.add_member_dob_invalid))
            // The fields are cleared after each try so the next date is not typed onto the old
            // digits.
            listOf(R.string.add_member_dob_day, R.string.add_member_dob_month, R.string.add_member_dob_year)
                .forEach { field(it).performTextClearance() }
        }
        assertEquals(0, env.server.calls("/v1/beneficiaries"))

        // With the name still typed and the date fields empty, the save now reaches the server,
        // which rejects it naming the full_name field.
        env.server.rejectNext("/v1/beneficiaries", 422, "VALIDATION_FAILED", retryable = false, field = "full_name")
        tap(R.string.add_member_save)
        compose.waitForText(env.string(R.string.add_member_rejected, "VALIDATION_FAILED"))
        // After a rejection the save button is still there, so the form stayed open.
        compose.onNodeWithText(env.string(R.string.add_member_save)).assertExists()
        assertFalse("Tara" in env.server.householdNames(env.phone))
    }

    /** The member stands once its creation answered: a failed consent neither queues it nor creates it twice. */
    @Test
    fun aConsentFailingAfterTheMemberIsCreatedShowsItAndARetryRecordsTheConsentAlone() = runBlocking {
        val household = env.container.household
        val req = CreateBeneficiaryRequest(fullName = "Devi", relationship = "CHILD")
        env.server.dropNext("/v1/consents/processing")
        // A dropped consent answer after a successful create surfaces as an OFFLINE rejection, yet
        // it queues nothing because the member already exists.
        assertEquals(AddMemberOutcome.Rejected("OFFLINE", null), household.addMember(req, "en"))
        assertEquals(0, household.pendingOpCount.first())
        env.server.rejectNext("/v1/consents/processing", 409, "NOTICE_VERSION_STALE", retryable = false)
        // A stale-notice rejection is reported with its code while the member stays listed.
        assertEquals(AddMemberOutcome.Rejected("NOTICE_VERSION_STALE", null), household.addMember(req, "en"))
        assertTrue(household.members.first().any { it.member.beneficiary.fullName == "Devi" })

        // The third attempt succeeds without a second create call: only one create reached the
        // server, and it holds one member of that name.
        assertTrue(household.addMember(req, "en") is AddMemberOutcome.Added)
        assertEquals(1, env.server.calls("/v1/beneficiaries"))
        assertEquals(1, env.server.householdNames(env.phone).count { it == "Devi" })
    }

    @Test
    fun aSyncConflictShowsATaskCardThatAcknowledgingRemoves() {
        // The server already holds a member with this name and birth date, so the queued add of
        // the same member meets a conflict when synced.
        env.server.seedMember(env.phone, "Asha", dateOfBirth = "2015-01-01")
        env.server.reachable = false
        val req = CreateBeneficiaryRequest(fullName = "Asha", dateOfBirth = CivilDate("2015-01-01"), relationship = "CHILD")
        assertEquals(AddMemberOutcome.Queued, runBlocking { env.container.household.addMember(req, "en") })
        env.server.reachable = true
        // Runs one sync pass before launch, so the resulting conflict card is present when home
        // first shows.
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(env.app).build().doWork() }

        env.launch()
        compose.waitForText(env.string(R.string.task_conflict_title))
        compose.onNodeWithText(env.string(R.string.task_acknowledge)).performClick()
        waitGone(env.string(R.string.task_conflict_title))
    }

    /** A bite report ends on the new course's schedule; home and the record then show it unasked. */
    @Test
    fun shareAndBiteActOnTheSelectedMember() {
        val meera = env.server.seedMember(env.phone, "Meera")
        env.launch()
        // Waits for the first name the server lists for the household, which shows that home has
        // loaded.
        compose.waitForText(env.server.householdNames(env.phone).first())
        homeItem("Meera").performClick()
        tap(R.string.home_share_record, scroll = false)
        // Sharing mints a token on the server for the selected member.
        compose.waitUntil(10_000) { env.server.mintedTokens(meera).isNotEmpty() }

        back()
        tap(R.string.home_report_bite, scroll = false)
        tap(R.string.bite_wash_continue)
        tap(R.string.bite_when_today)
        tap(R.string.animal_dog)
        tap(R.string.bite_submit)
        tap(R.string.facility_continue)
        tap(R.string.first_dose_confirm)
        tap(R.string.action_done)
        // The bite flow ends on the new course's schedule with dose 1 on day 0.
        compose.waitForText("Dose 1 · day 0")

        back()
        compose.waitForIdle()
        // The next dose falls three days after today's first dose, shown in the device locale's
        // date format.
        val due = CivilDate.of(today.plusDays(3)).display(Locale.getDefault())
        compose.waitForText(env.string(R.string.next_due_on, due))
        homeItem(env.string(R.string.course_progress, 1, 5))
        val record = hasContentDescription(env.string(R.string.record_open_for, "Meera"))
        compose.onNode(hasScrollAction()).performScrollToNode(record)
        compose.onNode(record).performClick()
        // The record lists the new dose with its course label and the unknown-provenance badge.
        compose.waitForText("Rabies PEP (Essen, 5 doses) — Dose 1 · day 0")
        compose.onNodeWithText(env.string(R.string.provenance_unknown)).assertExists()
    }
}
