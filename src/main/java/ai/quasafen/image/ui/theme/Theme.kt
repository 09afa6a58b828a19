/*
 * Defines shared colors and wraps content in MaterialTheme with a dark scheme built from them;
 * lime and textSecondary are also read directly by the screens.
 */
package ai.quasafen.image.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Same values as res/values/colors.xml. */
val lime = Color(0xFFC8F03C)
val darkroom = Color(0xFF101114)
val textSecondary = Color(0xFF9A9DA6)

/**
 * Color slots not set here keep darkColorScheme's defaults.
 */
private val colors = darkColorScheme(
    primary = lime,
    onPrimary = darkroom,
    background = darkroom,
    surface = Color(0xFF1B1D22),
    surfaceVariant = Color(0xFF262930),
    outline = Color(0xFF3A3D45),
)

@Composable
fun XiangpaiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
