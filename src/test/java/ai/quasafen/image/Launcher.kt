/*
 * A JUnit test used as a launcher rather than a check. It starts MainActivity, prints the first
 * screen, switches to 画廊, waits until the gallery is not loading, and prints again with the number
 * of works received; the only failure it can raise is waitUntil's timeout.
 */
package ai.quasafen.image

import ai.quasafen.image.ui.gallery.GalleryViewModel
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The start command's host part (tools/run.sh start): opens MainActivity under Robolectric and prints its screens' text. */
@RunWith(AndroidJUnit4::class)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun printScreen(title: String) {
        println("== $title")
        // useUnmergedTree lists each Text separately instead of merging it into its clickable
        // parent.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }

    @Test
    fun start() {
        rule.waitForIdle()
        printScreen("first screen")
        rule.onNode(hasText("画廊") and isSelectable()).performClick()
        val gallery = ViewModelProvider(rule.activity)[GalleryViewModel::class.java]
        // Idles the main looper on each poll so that main-thread work queued by the load gets to
        // run.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !gallery.loading.value }
        printScreen("画廊, ${gallery.works.value.size} works from the API")
    }
}
