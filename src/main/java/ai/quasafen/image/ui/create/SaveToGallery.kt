/*
 * Resolves a possibly relative URL to an absolute one, saves that image to the gallery, and
 * reports the outcome in a short toast.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.util.ImageActions

import android.content.Context
import android.widget.Toast

internal suspend fun saveToGallery(context: Context, url: String) {
    // Both branches of the Result are handled, so failures show the exception message and are not
    // rethrown.
    ImageActions.saveToGallery(context, ApiClient.absoluteUrl(url)).fold(
        onSuccess = { Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show() },
        onFailure = { Toast.makeText(context, "保存失败：${it.message}", Toast.LENGTH_SHORT).show() },
    )
}
