/*
 * UI and view-model tests for the 创作 tab. One account makes images with three engines until its
 * credits block the third. Other tests reopen history after a restart, open and close the
 * full-size viewer, and call CreateViewModel.submit directly to check that an out-of-range size
 * index ends in a valid size and that each failure gives its own error text.
 */
package ai.quasafen.image

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.ui.create.CreateViewModel
import ai.quasafen.image.ui.create.Engine
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** On 创作: make an image, its history, the full-size viewer; the rules submit rests on. */
class CreateTest : AppTest() {
    @Test
    fun makeImagesWithTwoEnginesUntilTheCreditsRunOut() {
        login()
        tab("创作")
        // onNode fails unless exactly one node matches, so the prompt box must stay the only
        // settable text node on 创作.
        rule.onNode(hasSetTextAction()).performTextInput("雨夜霓虹下的赛博猫咪")
        click("显影 Pro")
        click("横图")
        // Matched by substring, so extra text on the button label does not matter.
        click("开始生成", substring = true)
        awaitText("提交中", substring = true)
        assertTrue(shows("正在显影，请稍候…"))
        awaitText("保存到相册")
        assertTrue(shows("分享") && shows("生成记录"))
        // The balance goes from 100 to 70 after the Pro image and to 60 after Lite, so Pro costs
        // 30 and Lite 10 here; Max then costs more than the 60 left.
        awaitText("余额 70 积分")
        // Checks the model key and the landscape size sent for Pro with 横图.
        assertEquals("seedream-pro 1360x1024", vm<CreateViewModel>().current.value!!.let { "${it.model} ${it.size}" })
        click("疾影 Lite")
        click("开始生成", substring = true)
        awaitText("余额 60 积分")
        assertEquals(2, vm<CreateViewModel>().history.value.size)
        click("幻彩 Max")
        click("开始生成", substring = true)
        awaitText("积分不足，请到网页版 app.example 充值后再来")
        // A refused submission leaves the balance unchanged.
        assertTrue(shows("余额 60 积分"))
    }

    @Test
    fun historyAfterARestartAndATapMakesOneCurrent() {
        // Ids come back in creation order; after the restart the newest, second, is current.
        val (first, second) = signedInWith("第一张", "第二张")
        assertEquals(second, vm<CreateViewModel>().current.value!!.id)
        // ScrollBy on the parent of 创作台 scrolls the screen far down so that the history thumbnails
        // are composed.
        rule.onNodeWithText("创作台").onParent().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        rule.onNodeWithContentDescription("第一张").performClick()
        assertEquals(first, vm<CreateViewModel>().current.value!!.id)
    }

    @Test
    fun theResultOpensFullSizeAndCloseShutsIt() {
        signedInWith("全屏看")
        rule.onNodeWithContentDescription("生成结果").performScrollTo().performClick()
        rule.onNodeWithContentDescription("大图").assertExists()
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.onNodeWithContentDescription("大图").assertDoesNotExist()
    }

    @Test
    fun submitKeepsTheSizeIndexInsideTheEngineSizes() {
        login()
        // Sets state directly, bypassing the UI: index 7 with MAX, which the test name says submit
        // keeps inside the engine's sizes; 1024x1536 is the size that results.
        vm<CreateViewModel>().run { engine.value = Engine.MAX; sizeIndex.value = 7; prompt.value = "竖幅"; submit() }
        await { vm<CreateViewModel>().current.value != null }
        assertEquals("1024x1536", vm<CreateViewModel>().current.value!!.size)
    }

    @Test
    fun submitErrorsGiveTheirText() {
        // Fetched before login, so the first submit runs with no session.
        val vm = vm<CreateViewModel>()
        vm.prompt.value = "猫"
        vm.submit()
        assertEquals("请先在「我的」页登录后再创作", vm.error.value)
        login()
        // 4001 characters, one over the limit named in the expected error.
        vm.prompt.value = "猫".repeat(4001)
        vm.submit()
        await { !vm.generating.value }
        assertEquals("提示词不能超过 4000 字", vm.error.value)
        // An unknown token in the stored session makes the request fail as expired, and the
        // session must then be dropped.
        prefs.edit().putString("qp_session", "gone").commit()
        vm.prompt.value = "猫"
        vm.submit()
        await { !vm.generating.value }
        assertEquals("登录已过期，请到「我的」页重新登录", vm.error.value)
        assertFalse(ApiClient.hasSession())
    }
}
