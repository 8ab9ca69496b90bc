// The start: launches the real VaxWinApp and its launcher MainActivity under Robolectric (the Android
// host here) against the stand-in API server, renders the first screen to a PNG and prints where.
// Run it with the README's start command; it is no test (its name is outside Surefire's test patterns).
package network.imm.citizen.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import network.imm.citizen.MainActivity
import network.imm.citizen.stubs.StubAndroidKeyStore
import network.imm.citizen.stubs.StubCitizenServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubCitizenServer().start()
        StubAndroidKeyStore.install()
        System.setProperty("vaxwin.baseUrl", server.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val png = File(System.getProperty("vaxwin.startPng", "target/start-screen.png")).absoluteFile
            png.parentFile?.mkdirs()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("VaxWin started against the stand-in API at ${server.url}; first screen: $png")
        }
        server.shutdown()
    }
}
