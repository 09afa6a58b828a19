/*
 * Turns a remote image into something on the device. Both operations first fetch the bytes through
 * ApiClient.downloadBytes and derive a MIME type from the URL. Saving then inserts a new
 * MediaStore image and streams the bytes into it; sharing writes a cache file and hands its
 * FileProvider URI to a share chooser. Each wraps its whole body in runCatching, so download,
 * insert and write failures come back as a failed Result instead of being thrown.
 */
package ai.quasafen.image.util

import ai.quasafen.image.BuildConfig
import ai.quasafen.image.data.ApiClient
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Saving and sharing a generated image; url is absolute. */
object ImageActions {

    /**
     * Only the path is checked, because text after '?' is dropped: "a.png?x=1" counts as PNG,
     * while every other ending, including none, is labelled image/jpeg.
     */
    private fun mimeOf(url: String) = if (url.substringBefore('?').endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"

    /** Downloads the image and inserts it into MediaStore images, returning its content URI. */
    suspend fun saveToGallery(context: Context, url: String): Result<Uri> = runCatching {
        val bytes = ApiClient.downloadBytes(url)
        withContext(Dispatchers.IO) {
            val mime = mimeOf(url)
            val values = ContentValues().apply {
                // The extension is the MIME subtype, so PNG gives .png and everything else .jpeg;
                // the millisecond timestamp makes names differ between saves made at different
                // moments.
                put(MediaStore.Images.Media.DISPLAY_NAME, "xiangpai_${System.currentTimeMillis()}.${mime.substringAfter('/')}")
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                // RELATIVE_PATH exists from Android Q onward; on older versions the column is left
                // out and MediaStore chooses the location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Xiangpai")
            }
            val resolver = context.contentResolver
            // A null from insert or openOutputStream is turned into an exception by error(), so
            // runCatching reports it as a failure with this message.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法写入相册")
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("无法写入相册")
            uri
        }
    }

    /** Downloads the image into the cache and opens the system share sheet with its FileProvider URI. */
    suspend fun share(context: Context, url: String): Result<Uri> = runCatching {
        val bytes = ApiClient.downloadBytes(url)
        val mime = mimeOf(url)
        val file = withContext(Dispatchers.IO) {
            // The shared directory must be covered by the FileProvider's configured paths, or
            // getUriForFile throws.
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            File(dir, "share_${System.currentTimeMillis()}.${mime.substringAfter('/')}").apply { writeBytes(bytes) }
        }
        // The authority is the application ID plus .fileprovider, the exact value the share test
        // expects.
        val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without needing storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Runs after withContext has returned, on the caller's dispatcher rather than on IO.
        context.startActivity(Intent.createChooser(send, "分享图片"))
        uri
    }
}
