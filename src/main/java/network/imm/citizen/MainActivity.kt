package network.imm.citizen

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.ui.theme.VaxWinTheme

/**
 * The launcher activity: applies the chosen language and shows the app's navigation graph with the
 * container that [VaxWinApp] owns.
 */
class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalePrefs.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as VaxWinApp).container
        setContent {
            VaxWinTheme {
                VaxWinNavGraph(container, citizenDestinations(container))
            }
        }
    }
}
