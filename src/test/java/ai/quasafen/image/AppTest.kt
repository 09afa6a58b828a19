package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.Session
import ai.quasafen.image.ui.create.Engine
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Drives MainActivity against the API stand-in (stubs/api_server.py, started by tools/run.sh).
 * The process-wide session is cleared before each test, as in a fresh install.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val freshInstall = object : ExternalResource() {
        override fun before() {
            ApiClient.init(ApplicationProvider.getApplicationContext())
            ApiClient.clearSession()
            Session.setUser(null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for the condition, moving the main looper's clock on so the app's delays run. */
    fun await(condition: () -> Boolean) = rule.waitUntil(30_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun awaitText(text: String, substring: Boolean = false) = await { shows(text, substring) }

    fun tab(name: String) = rule.onNode(hasText(name) and isSelectable()).performClick()

    /** Taps what carries the text, scrolled into view first (the screen is small). */
    fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performScrollTo().performClick()

    fun textOf(node: SemanticsNodeInteraction) =
        node.fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    /** Signs a new user in through 我的 and returns the phone. */
    fun login(phone: String = "139" + (10_000_000..99_999_999).random()): String {
        tab("我的")
        rule.onNodeWithText("手机号").performTextInput(phone)
        click("获取验证码")
        awaitText("演示模式验证码", substring = true)
        val code = Regex("\\d{6}").find(textOf(rule.onNodeWithText("演示模式验证码", substring = true)))!!.value
        rule.onNodeWithText("验证码").performTextInput(code)
        click("登录")
        awaitText("剩余积分")
        return phone
    }

    inline fun <reified T : ViewModel> vm() = ViewModelProvider(rule.activity)[T::class.java]

    /** A finished generation made straight through the API, as from another device. */
    fun generate(prompt: String) = runBlocking {
        val id = ApiClient.submitGeneration(prompt, "1024x1024", Engine.LITE.key)
        while (ApiClient.getGeneration(id).status != "succeeded") {}
        id
    }

    /** Signs in, makes the generations, then restarts the app on 创作. */
    fun signedInWith(vararg prompts: String): List<String> {
        login()
        val ids = prompts.map { generate(it) }
        Session.setUser(null)
        rule.activityRule.scenario.recreate()
        tab("创作")
        awaitText("生成记录")
        return ids
    }

    val prefs get() = ApiClient::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(ApiClient) as SharedPreferences

    /** Runs block while every call of ApiClient fails, as when the server can't be reached. */
    fun offline(block: () -> Unit) {
        val field = ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }
        val real = field.get(ApiClient) as OkHttpClient
        field.set(ApiClient, real.newBuilder().addInterceptor { throw IOException("无法连接服务器") }.build())
        try {
            block()
        } finally {
            field.set(ApiClient, real)
        }
    }
}
