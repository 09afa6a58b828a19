/*
 * Tests for the 我的 tab: phone validation, the demo code and its 60-second countdown, a login with
 * a wrong code and then the right one that fills the profile card, and a logout that brings back
 * the form and clears the stored session.
 */
package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.Session
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** On 我的: ask for a code, log in, log out. */
class ProfileTest : AppTest() {
    @Test
    fun askForCodeChecksThePhoneThenShowsTheDemoCodeAndCountsDown() {
        tab("我的")
        rule.onNodeWithText("手机号").performTextInput("1381234")
        click("获取验证码")
        assertTrue(shows("请输入正确的 11 位手机号"))
        // performTextInput appends, so the field now holds the 11 digits 13812345678, which passes
        // the check.
        rule.onNodeWithText("手机号").performTextInput("5678")
        click("获取验证码")
        awaitText("演示模式，验证码：", substring = true)
        assertTrue(shows("演示模式验证码：", substring = true))
        assertFalse(shows("请输入正确的 11 位手机号"))
        // The button label becomes the seconds left, starting at 60s, and the button stays
        // disabled while counting down.
        rule.onNodeWithText("60s").assertIsNotEnabled()
        rule.onNodeWithText("验证码").performTextInput("123456")
        rule.onNodeWithText("登录").assertIsEnabled() // the countdown alone blocks, not the login
    }

    @Test
    fun loginRejectsAWrongCodeThenFillsTheProfileCard() {
        tab("我的")
        val phone = "137" + (10_000_000..99_999_999).random()
        rule.onNodeWithText("手机号").performTextInput(phone)
        click("获取验证码")
        awaitText("演示模式验证码", substring = true)
        val code = Regex("\\d{6}").find(textOf(rule.onNodeWithText("演示模式验证码", substring = true)))!!.value
        // Picks a six-digit code that cannot equal the real one.
        rule.onNodeWithText("验证码").performTextInput(if (code == "000000") "000001" else "000000")
        click("登录")
        awaitText("验证码错误或已过期")
        assertTrue(Session.user.value == null)
        // performTextReplacement swaps out the wrong code instead of appending to it.
        rule.onNodeWithText("验证码").performTextReplacement(code)
        click("登录")
        awaitText("剩余积分")
        val user = Session.user.value!!
        // 100 is the new account's starting credit balance.
        for (text in listOf(user.nickname, phone, "100", user.referralCode!!)) assertTrue(text, shows(text))
        assertTrue(ApiClient.hasSession())
    }

    @Test
    fun logoutBringsTheLoginFormBack() {
        login()
        click("退出登录")
        awaitText("已退出登录")
        assertTrue(shows("手机号"))
        assertFalse(shows("剩余积分"))
        assertFalse(ApiClient.hasSession())
    }
}
