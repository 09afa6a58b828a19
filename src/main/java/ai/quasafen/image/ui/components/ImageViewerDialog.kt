/*
 * Shows one image in a full-screen Dialog: the url is made absolute by ApiClient, loaded with Coil
 * on a black backdrop, and topped by a close button in the top-end corner that calls the same
 * onDismiss as the dialog.
 */
package ai.quasafen.image.ui.components

import ai.quasafen.image.data.ApiClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/** The image at full size over the whole screen; the close button or back dismisses it. */
@Composable
fun ImageViewerDialog(url: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the content span the whole screen instead of the
    // platform's narrower default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // ContentScale.Fit keeps the whole image visible at its own aspect ratio, letterboxed
            // on black; the 大图 description is what the tests look for.
            AsyncImage(
                model = ApiClient.absoluteUrl(url),
                contentDescription = "大图",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), content = ImageViewerDialogSingletons.closeIcon)
        }
    }
}
