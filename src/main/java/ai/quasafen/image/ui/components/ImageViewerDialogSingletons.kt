package ai.quasafen.image.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The lambda lives in an object, so it is created once and the same instance is reused on every
 * recomposition.
 */
object ImageViewerDialogSingletons {
    // Close icon shown on the image viewer dialog's close button
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "关闭", tint = Color.White)
    }
}
