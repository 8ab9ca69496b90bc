/*
 * Launches the real MainActivity with no one enrolled, which is StubServerRule's default. It
 * checks that the app name and both language options, English and Hindi, are on screen.
 */
package network.imm.citizen

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start on a fresh install: the manifest's application and launcher activity show the language choice. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val env = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun freshInstallOpensOnTheLanguageChoice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("VaxWin").assertIsDisplayed()
            compose.onNodeWithText("English").assertIsDisplayed()
            compose.onNodeWithText("हिन्दी").assertIsDisplayed()
        }
    }
}
