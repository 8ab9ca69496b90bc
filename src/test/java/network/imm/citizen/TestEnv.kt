package network.imm.citizen

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.util.Locale
import kotlinx.coroutines.runBlocking
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.stubs.StubAndroidKeyStore
import network.imm.citizen.stubs.StubCitizenServer
import org.junit.rules.ExternalResource

/**
 * The shared test fixture: use as `@get:Rule(order = 0) val env = StubServerRule()` in a Robolectric
 * test, before the compose rule (order = 1); start the activity with [launch].
 *
 * Before each test it starts a fresh [StubCitizenServer], installs the stand-in keystore, points the
 * app at the server (system property `vaxwin.baseUrl`, read when [VaxWinApp.container] is first
 * built), cancels all WorkManager work so the periodic sync does not run mid-test, and, when
 * [enrolled], enrols [phone] through the app's own [network.imm.citizen.data.repo.SessionRepository]
 * (one-time code → enrolment → consent for CORE_SERVICE and REMINDERS) with English chosen.
 * After the test the activity started by [launch] is closed, the server is shut down and the default
 * locale restored.
 */
class StubServerRule(val enrolled: Boolean = false, val phone: String = "+919876543210") : ExternalResource() {
    lateinit var server: StubCitizenServer
        private set

    val app: VaxWinApp get() = ApplicationProvider.getApplicationContext()

    val container: AppContainer get() = app.container

    /** The activity started by the latest [launch], or null before the first. */
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    private val defaultLocale = Locale.getDefault()

    /** The app's string [id], formatted with [args], in the chosen language as the activity shows it. */
    fun string(id: Int, vararg args: Any): String = LocalePrefs.wrap(app).getString(id, *args)

    /**
     * Starts [MainActivity] and remembers it as [scenario]; one started earlier in the test is closed
     * first, so a second call is a relaunch. The last one is closed after the test.
     */
    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    override fun before() {
        server = StubCitizenServer().start()
        StubAndroidKeyStore.install()
        System.setProperty("vaxwin.baseUrl", server.url)
        WorkManager.getInstance(app).cancelAllWork().result.get()
        if (enrolled) {
            enrol()
            LocalePrefs.setLanguage(app, "en")
        }
    }

    /** Enrols [phone] through the app's session: one-time code → enrolment → consent. */
    fun enrol() = runBlocking {
        val challenge = container.session.requestEnrolOtp(phone)
        val code = checkNotNull(server.lastOtp(phone)) { "the stand-in made no code for $phone" }
        container.session.verifyAndEnrol(challenge.challengeId, code)
        container.session.recordConsent(listOf("CORE_SERVICE", "REMINDERS"), "en")
    }

    override fun after() {
        try {
            scenario?.close()
        } finally {
            server.shutdown()
            Locale.setDefault(defaultLocale) // LocalePrefs.wrap changes it process-wide
        }
    }
}

/** How many nodes show [text], the whole of it or, with [substring], as part of theirs. */
fun ComposeTestRule.countText(text: String, substring: Boolean = false): Int =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

/** Waits up to [timeoutMs] for a node showing [text], as part of its text unless [substring] is false. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { countText(text, substring) > 0 }
