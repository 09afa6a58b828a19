/*
 * Entry activity: it initialises ApiClient with the application context, turns on edge-to-edge
 * drawing, then sets the Compose content to AppRoot inside XiangpaiTheme.
 */
package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.ui.AppRoot
import ai.quasafen.image.ui.theme.XiangpaiTheme
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ApiClient.init runs before setContent, so it has already happened when AppRoot is first
        // composed.
        ApiClient.init(applicationContext)
        enableEdgeToEdge()
        setContent {
            XiangpaiTheme {
                AppRoot()
            }
        }
    }
}
