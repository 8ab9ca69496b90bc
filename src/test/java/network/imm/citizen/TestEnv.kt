package network.imm.citizen

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.stubs.StubAndroidKeyStore
import network.imm.citizen.stubs.StubCitizenServer
import org.junit.rules.ExternalResource

/**
 * The shared test fixture: use as `@get:Rule(order = 0) val env = StubServerRule()` in a Robolectric
 * test, before the activity rule (order = 1) or an `ActivityScenario.launch(MainActivity::class.java)`.
 *
 * Before each test it starts a fresh [StubCitizenServer], installs the stand-in keystore, points the
 * app at the server (system property `vaxwin.baseUrl`, read when [VaxWinApp.container] is first
 * built), cancels all WorkManager work so the periodic sync does not run mid-test, and, when
 * [enrolled], enrols [phone] through the app's own [network.imm.citizen.data.repo.SessionRepository]
 * (one-time code → enrolment → consent for CORE_SERVICE and REMINDERS) with English chosen.
 * After the test the server is shut down.
 */
class StubServerRule(val enrolled: Boolean = false, val phone: String = "+919876543210") : ExternalResource() {
    lateinit var server: StubCitizenServer
        private set

    val app: VaxWinApp get() = ApplicationProvider.getApplicationContext()

    val container: AppContainer get() = app.container

    override fun before() {
        server = StubCitizenServer().start()
        StubAndroidKeyStore.install()
        System.setProperty("vaxwin.baseUrl", server.url)
        WorkManager.getInstance(app).cancelAllWork().result.get()
        if (enrolled) {
            runBlocking {
                val challenge = container.session.requestEnrolOtp(phone)
                val code = checkNotNull(server.lastOtp(phone)) { "the stand-in made no code for $phone" }
                container.session.verifyAndEnrol(challenge.challengeId, code)
                container.session.recordConsent(listOf("CORE_SERVICE", "REMINDERS"), "en")
            }
            LocalePrefs.setLanguage(app, "en")
        }
    }

    override fun after() {
        server.shutdown()
    }
}
