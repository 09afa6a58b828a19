/*
 * Shares an entry's first image by its absolute URL. A successful share shows nothing, and a
 * failure shows a short toast.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.GenerationItem
import ai.quasafen.image.util.ImageActions

import android.content.Context
import android.widget.Toast

internal suspend fun shareItem(context: Context, item: GenerationItem) {
    // Requires at least one image, because first() throws on an empty list before the share is
    // attempted.
    ImageActions.share(context, ApiClient.absoluteUrl(item.images.first())).onFailure {
        Toast.makeText(context, "分享失败：${it.message}", Toast.LENGTH_SHORT).show()
    }
}
