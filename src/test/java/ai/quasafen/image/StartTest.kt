/*
 * Tests startup and session persistence. They check that start selects 创作 among three tabs and
 * that a stored cookie signs the user in again after recreation. Direct ApiClient calls test the
 * cookie jar's host scoping, expiry and clearing, and that Session.refresh signs out only on a 401
 * and keeps the user when the network fails.
 */
package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.ApiException
import ai.quasafen.image.data.Session
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, and the session kept across a restart; the cookie jar and Session.refresh rules it rests on. */
class StartTest : AppTest() {
    @Test
    fun startShowsThreeTabsWithCreateFirst() {
        for (name in listOf("创作", "画廊", "我的")) rule.onNode(hasText(name) and isSelectable()).assertExists()
        rule.onNode(hasText("创作") and isSelectable()).assertIsSelected()
        assertTrue(shows("创作台"))
    }

    @Test
    fun storedSessionSignsInAgainAfterRestart() {
        val phone = login()
        Session.setUser(null) // the process ends: memory is lost, the stored cookie stays
        rule.activityRule.scenario.recreate()
        awaitText("剩余积分")
        assertTrue(shows(phone))
    }

    @Test
    fun cookieJarStoresSendsExpiresAndClearsTheToken() = runBlocking {
        login()
        assertTrue(ApiClient.hasSession())
        assertEquals("象友", ApiClient.me().nickname.take(2)) // the stored token is sent
        // Reads the private OkHttpClient by reflection to test its cookie jar directly.
        val jar = (ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(ApiClient) as OkHttpClient).cookieJar
        assertTrue(jar.loadForRequest("https://other.photoapp.example/".toHttpUrl()).isEmpty()) // not to a sibling host
        // The expiry is saved to restore later; 1 puts it in the past.
        val expires = prefs.getLong("qp_session_expires", 0)
        prefs.edit().putLong("qp_session_expires", 1).commit()
        val expired = runCatching { ApiClient.me() }.exceptionOrNull() as ApiException
        assertEquals(401, expired.status) // the expired token is dropped, not sent
        assertNull(prefs.getString("qp_session", null))
        assertFalse(ApiClient.hasSession())
        // Restores a token with a valid expiry so that logout has a session to clear.
        prefs.edit().putString("qp_session", "old").putLong("qp_session_expires", expires).commit()
        ApiClient.logout() // the server's cleared cookie removes it
        assertFalse(ApiClient.hasSession())
    }

    @Test
    fun refreshSignsOutOn401AndKeepsTheUserOnOtherFailures() = runBlocking {
        login()
        val user = Session.user.value
        // An IOException from offline must not sign the user out.
        offline { runBlocking { Session.refresh() } }
        assertEquals(user, Session.user.value)
        assertTrue(ApiClient.hasSession())
        // An unknown token gives a 401, which clears both the user and the stored session.
        prefs.edit().putString("qp_session", "unknown").commit()
        Session.refresh()
        assertNull(Session.user.value)
        assertFalse(ApiClient.hasSession())
    }
}
