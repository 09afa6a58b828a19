/*
 * Builds the creation screen: the user writes a prompt, picks an engine and one of that engine's
 * sizes, submits, and then sees the latest result and a row of past generations. Every input is
 * read from CreateViewModel's flows and written straight back into them, so the view model holds
 * the state and this function only renders it. Saving asks for storage permission on API 28 and
 * lower; pendingSavePath carries the image URL across the permission dialog. The full-screen
 * viewer is driven by a local previewUrl, and ratioFor turns a result's size string into the
 * aspect ratio of its preview.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.GenerationItem
import ai.quasafen.image.data.Session
import ai.quasafen.image.ui.components.ImageViewerDialog
import ai.quasafen.image.ui.components.QPTextArea
import ai.quasafen.image.ui.theme.lime
import ai.quasafen.image.ui.theme.textSecondary

import android.os.Build
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

/** 创作台：输入提示词 → 选引擎 → 选画幅 → 提交 → 查看生成记录。 */
@Composable
fun CreateScreen(vm: CreateViewModel = viewModel()) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prompt by vm.prompt.collectAsState()
    val engine by vm.engine.collectAsState()
    val sizeIndex by vm.sizeIndex.collectAsState()
    val generating by vm.generating.collectAsState()
    val current by vm.current.collectAsState()
    val history by vm.history.collectAsState()
    val error by vm.error.collectAsState()
    val user by Session.user.collectAsState()
    // Null keeps the viewer closed; tapping the result image sets it to the raw URL and dismissing
    // the dialog clears it.
    var previewUrl by remember { mutableStateOf<String?>(null) }

    // Android 9 (API 28) 及以下保存图片需要 WRITE_EXTERNAL_STORAGE
    var pendingSavePath by remember { mutableStateOf<String?>(null) }
    // Runs after the system permission dialog returns. The path is copied into a local first
    // because pendingSavePath is cleared below, before the launched coroutine runs. If permission
    // is granted but no path is pending, nothing happens and no toast is shown.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val p = pendingSavePath
        if (granted && p != null) scope.launch { saveToGallery(ctx, p) }
        else if (!granted) Toast.makeText(ctx, "未授予存储权限，无法保存", Toast.LENGTH_SHORT).show()
        // Cleared whatever the outcome, so a stale URL cannot be saved by a later grant.
        pendingSavePath = null
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        Text("创作台", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // A logged-in user sees the balance; a null user sees the sign-in hint instead.
        Text(
            user?.let { "余额 ${it.balance} 积分" } ?: "登录后开始你的第一张作品",
            Modifier.padding(top = 4.dp), color = textSecondary, fontSize = 13.sp
        )

        Spacer(Modifier.height(20.dp))
        // Each edit goes straight into vm.prompt, which also decides whether the submit button is
        // enabled.
        QPTextArea(
            value = prompt,
            onValueChange = { vm.prompt.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "描述你的画面，例如：雨夜霓虹下的赛博猫咪，电影感光效",
            minLines = 3,
            maxLines = 6,
            maxLength = 4000,
        )

        Spacer(Modifier.height(16.dp))
        Text("引擎", fontSize = 14.sp, color = textSecondary)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // One equal-width card per Engine entry, because each card has weight 1.
            Engine.entries.forEach { e ->
                val sel = e == engine
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .border(if (sel) 2.dp else 1.dp, if (sel) lime else MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                        .clickable { vm.engine.value = e; vm.sizeIndex.value = 0 },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = if (sel) lime.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(e.displayName, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(e.tagline, fontSize = 11.sp, color = textSecondary)
                        Spacer(Modifier.height(6.dp))
                        Text("${e.costLabel}/张", fontSize = 12.sp, color = lime)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("画幅", fontSize = 14.sp, color = textSecondary)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Selection is by position in the current engine's sizes, not by size id.
            engine.sizes.forEachIndexed { i, s ->
                val sel = i == sizeIndex
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .border(if (sel) 2.dp else 1.dp, if (sel) lime else MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                        .clickable { vm.sizeIndex.value = i },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = if (sel) lime.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(vertical = 10.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // The id's "x" is shown as "×", so an id of "1024x768" reads "1024×768".
                        Text("${s.ratio} · ${s.id.replace("x", "×")}", fontSize = 10.sp, color = textSecondary)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // Disabled while a job is running or while the prompt is blank, so a prompt of only spaces
        // cannot be submitted and taps cannot stack up duplicate submissions.
        Button(
            onClick = { vm.submit() },
            enabled = !generating && prompt.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = lime),
        ) {
            Text(if (generating) "提交中…  可返回后台继续生成" else "开始生成  ·  消耗 ${engine.costLabel} 积分", fontWeight = FontWeight.Bold)
        }

        // 错误提示，点击关闭
        error?.let {
            // Shown only while error is non-null; tapping the card calls clearError, which removes
            // it.
            Spacer(Modifier.height(12.dp))
            Card(
                Modifier.fillMaxWidth().clickable { vm.clearError() },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.12f)),
            ) {
                Text(it, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(20.dp))

        // While generating, the hint replaces the result area. The history row below still
        // renders.
        if (generating) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) { GeneratingHint() }
        } else {
            // Only the first image of the current item is shown. An item with no images renders
            // nothing here, including the save and share buttons. The loader gets the absolute
            // URL, while preview and save receive the raw url.
            current?.let { item ->
                item.images.firstOrNull()?.let { url ->
                    AsyncImage(
                        model = ApiClient.absoluteUrl(url), contentDescription = "生成结果",
                        modifier = Modifier.fillMaxWidth().aspectRatio(ratioFor(item.size)).clip(RoundedCornerShape(24.dp)).clickable { previewUrl = url },
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(onClick = {
                            // Android 9 及以下需动态申请存储权限
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                // The URL is stored before the request because the grant arrives
                                // later, in the launcher callback.
                                pendingSavePath = url
                                permLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            } else {
                                // API 29 and higher save at once without asking for a permission.
                                scope.launch { saveToGallery(ctx, url) }
                            }
                        }, Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) { Text("保存到相册") }
                        // Share receives the whole item, not just the first image URL.
                        OutlinedButton(onClick = { scope.launch { shareItem(ctx, item) } }, Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) { Text("分享") }
                    }
                }
            }
        }

        // 生成记录列表
        if (history.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("生成记录", fontSize = 14.sp, color = textSecondary)
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by item id so each row keeps its identity when history changes.
                // Compose's lazy lists require these keys to be unique.
                items(history, key = { it.id }) { item -> CreateItemContent(item, vm, vm.current.collectAsState()) }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
    // Placed after the Column so the dialog is drawn over the whole screen, not inside the
    // scrolling content.
    previewUrl?.let { ImageViewerDialog(url = it, onDismiss = { previewUrl = null }) }
}

/** 由 "宽x高" 计算宽高比，仅用于结果图预览。 */
private fun ratioFor(size: String): Float {
    // The pattern must match the whole string as digits, "x", digits. For example, "1024x768"
    // matches, while "1024×768" or "auto" fall back to a square ratio of 1.
    val m = Regex("^(\\d+)x(\\d+)$").find(size) ?: return 1f
    val w = m.groupValues[1].toFloat(); val h = m.groupValues[2].toFloat()
    // "1024x768" gives 1024/768 ≈ 1.333. A zero height returns 1 instead of dividing by zero.
    return if (h > 0f) w / h else 1f
}
