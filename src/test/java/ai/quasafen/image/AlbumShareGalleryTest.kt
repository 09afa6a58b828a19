/*
 * Robolectric UI tests for saving and sharing the 创作 result and for the 画廊 tab, built on AppTest's
 * helpers. The save and share tests compare what reached MediaStore or the FileProvider URI with
 * the bytes downloaded for the same generation, and the failure test runs both actions under
 * offline. The gallery tests create works from three accounts, then check paging past 24, unique
 * ids, refresh, a refresh racing a page load, the viewer and the error line.
 */
package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.ui.gallery.GalleryViewModel
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Save to album, share, and the public gallery. */
class AlbumShareGalleryTest : AppTest() {
    /**
     * Fetches a generation's PNG directly through ApiClient to give the expected bytes.
     */
    private fun image(id: String) = runBlocking { ApiClient.downloadBytes("/files/$id.png") }

    /**
     * Matches by prefix because the failure toasts append the error text after the colon.
     */
    private fun awaitToast(prefix: String) = await { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun saveToAlbumStoresTheImageBytesInMediaStore() {
        val id = signedInWith("存相册").single()
        val saved = ByteArrayOutputStream()
        // The stream is registered for id 1, the URI the next insert receives once the counter is
        // set to 0, so it captures whatever the app writes.
        shadowOf(rule.activity.contentResolver).run {
            setNextDatabaseIdForInserts(0)
            registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        }
        click("保存到相册")
        awaitToast("已保存到相册")
        assertArrayEquals(image(id), saved.toByteArray())
        // The last insert's values show which MIME type the app chose.
        val values = shadowOf(rule.activity.contentResolver).insertStatements.last().contentValues
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun shareSendsTheImageThroughTheFileProvider() {
        val id = signedInWith("分享出去").single()
        click("分享")
        // Peeking does not consume the started intent; nextStartedActivity then takes it.
        await { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ai.quasafen.image.fileprovider", uri.authority)
        // Reading back through the resolver shows that the FileProvider URI resolves to a file
        // with the same bytes.
        assertArrayEquals(image(id), rule.activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun failedDownloadsGiveTheFailureToast() {
        // The generation is made while online; only the later save and share downloads fail.
        signedInWith("下载失败")
        offline {
            click("保存到相册")
            awaitToast("保存失败：")
            click("分享")
            awaitToast("分享失败：")
        }
    }

    @Test
    fun galleryShowsEveryonesWorksPagesPast24AndRefreshes() {
        // A random tag keeps this run's prompts apart from other works already on the server.
        val tag = (1000..9999).random()
        // Each of three accounts signs in through the API with the returned devCode and makes nine
        // generations, 27 in all, more than one page; the expected author is 象友 plus the phone's
        // last four digits.
        val authors = (1..3).map { user ->
            val phone = "13$user" + (10_000_000..99_999_999).random()
            runBlocking { ApiClient.verify(phone, ApiClient.sendCode(phone).devCode!!) }
            repeat(9) { generate("$tag-$user-$it") }
            "象友" + phone.takeLast(4)
        }
        tab("画廊")
        awaitText("$tag-3-8")
        val gallery = vm<GalleryViewModel>()
        // One page holds 24 works.
        assertEquals(24, gallery.works.value.size)
        // Scrolling to the last of the 24 makes atEnd true, which triggers loadMore.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(23)
        await { gallery.works.value.size > 24 }
        val works = gallery.works.value
        // No id appears twice across the merged pages.
        assertEquals(works.size, works.map { it.id }.toSet().size)
        assertTrue(works.map { it.author }.containsAll(authors))
        // $tag-1-0 is the oldest of this run's 27 works, so it can only appear after page 2.
        assertTrue(works.any { it.prompt == "$tag-1-0" })
        rule.onNodeWithText("刷新").performClick()
        // Refresh replaces the list with page 1 instead of appending to it.
        await { gallery.works.value.size == 24 }
        assertEquals("$tag-3-8", gallery.works.value.first().prompt)
        gallery.loadMore()
        gallery.refresh() // while page 2 is still loading: page 1 comes back, page 2 is dropped
        await { !gallery.loading.value && gallery.works.value.isNotEmpty() }
        assertEquals(24, gallery.works.value.size)
        assertEquals("$tag-3-8", gallery.works.value.first().prompt)
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // The card is found by its prompt used as content description; tapping it opens
        // ImageViewerDialog, whose image carries 大图.
        rule.onNodeWithContentDescription("$tag-3-8").performClick()
        rule.onNodeWithContentDescription("大图").assertExists()
    }

    @Test
    fun galleryShowsTheErrorWhenTheServerCantBeReached() = offline {
        tab("画廊")
        awaitText("无法连接服务器")
    }
}
