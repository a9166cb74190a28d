/*
 * Wraps SelisihStokScreen in a Voyager screen so it can be pushed full-screen, with its back
 * action popping this entry.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class SelisihStokFullScreenBinding : Screen {
    
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is rendered outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        
        SelisihStokScreen(
            onBack = {
                navigator.pop()
            }
        )
    }
}
