/*
 * Builds the app's top-level screen: a Scaffold whose bottom NavigationBar has one item per entry
 * in tabs, over a body that shows CreateScreen, GalleryScreen or ProfileScreen for the selected
 * index. The index is kept in rememberSaveable state. A one-time effect asks Session to refresh
 * only when ApiClient reports a stored session.
 */
package ai.quasafen.image.ui

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.Session
import ai.quasafen.image.ui.create.CreateScreen
import ai.quasafen.image.ui.gallery.GalleryScreen
import ai.quasafen.image.ui.profile.ProfileScreen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Each pair's position is the index that the body's when maps to a screen, so reordering this list
 * without changing the when swaps the screens.
 */
private val tabs = listOf("创作" to Icons.Default.Create, "画廊" to Icons.Default.Star, "我的" to Icons.Default.Person)

/** Three tabs in a bottom bar; a stored session is checked once at start so the user stays signed in. */
@Composable
fun AppRoot() {
    // Starts at 0, so 创作 is selected on first launch; rememberSaveable keeps the choice across
    // configuration changes and activity recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on Unit, so it runs when AppRoot enters composition, including after recreation, and
    // not on every recomposition; with no stored session no request is made.
    LaunchedEffect(Unit) { if (ApiClient.hasSession()) Session.refresh() }
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.padding(inner)) {
            // Any index other than 0 or 1 falls through to ProfileScreen.
            when (tab) {
                0 -> CreateScreen()
                1 -> GalleryScreen()
                else -> ProfileScreen()
            }
        }
    }
}
