/*
 * Opens the desktop window, titled with the build's app version, and shows the stock-difference
 * screen as the root of a Voyager navigator under Material theming; closing the window exits the
 * app.
 */
package snr.keikopos

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.tools.SelisihStokFullScreenBinding
import snr.keikopos.feature.tools.buildconfig.BuildKonfig

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Selisih Stok ${BuildKonfig.APP_VERSION}") {
        MaterialTheme { Navigator(SelisihStokFullScreenBinding()) }
    }
}
