/*
 * Renders a profile page that switches between a phone-and-code sign-in form and a signed-in
 * account card, depending only on whether the shared Session user is null. Every input, countdown,
 * busy flag and feedback text is read as state from the view model, so the layout is rebuilt
 * whenever one of those values changes. User actions flow the other way: the text fields write
 * into the view model's mutable phone and code values, and the buttons call sendCode, login or
 * logout. The enable rules on the buttons mirror the digit and length limits applied while typing.
 */
package ai.quasafen.image.ui.profile

import ai.quasafen.image.data.Session
import ai.quasafen.image.ui.components.QPTextField
import ai.quasafen.image.ui.theme.lime
import ai.quasafen.image.ui.theme.textSecondary
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default argument asks viewModel() for the owner-scoped instance, so recompositions and
 * configuration changes reuse the same model rather than building a new one.
 */
@Composable
fun ProfileScreen(model: ProfileViewModel = viewModel()) {
    // The user comes from the app-wide Session, not from the view model, so whatever updates
    // Session.user is what moves this screen between the form and the account card.
    val user by Session.user.collectAsState()
    val phone by model.phone.collectAsState()
    val code by model.code.collectAsState()
    val countdown by model.countdown.collectAsState()
    val devCode by model.devCode.collectAsState()
    val busy by model.busy.collectAsState()
    val message by model.message.collectAsState()
    val error by model.error.collectAsState()

    // Scrolling, together with imePadding below, keeps the lower fields and buttons reachable when
    // the keyboard takes part of the height.
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .imePadding()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("我的", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))

        // Copying the delegated property into a local val lets the else branch smart-cast u to
        // non-null, which a `by` delegate does not allow.
        val u = user
        if (u == null) {
            // 登录表单
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("欢迎来到象派", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("登录即可使用 AI 生图，新用户赠送 100 体验积分", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(20.dp))
                    QPTextField(
                        value = phone,
                        onValueChange = { model.phone.value = it.filter { c -> c.isDigit() }.take(11) },
                        modifier = Modifier.fillMaxWidth(),
                        label = "手机号",
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        QPTextField(
                            value = code,
                            onValueChange = { model.code.value = it.filter { c -> c.isDigit() }.take(6) },
                            label = "验证码",
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        OutlinedButton(
                            onClick = { model.sendCode() },
                            enabled = countdown == 0 && !busy,
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.height(48.dp),
                        ) { Text(if (countdown > 0) "${countdown}s" else "获取验证码") }
                    }
                    // The hint appears only when the view model holds a non-null devCode, and it
                    // shows that value directly under the code row.
                    if (devCode != null) {
                        Spacer(Modifier.height(10.dp))
                        Text("演示模式验证码：${devCode}（5 分钟内有效）", color = lime, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { model.login() },
                        enabled = !busy && phone.length == 11 && code.length == 6,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = lime),
                    ) { Text("登录") }
                }
            }
        } else {
            // 已登录：用户信息
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(56.dp).background(lime.copy(alpha = 0.2f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Text(u.nickname.take(1), color = lime, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        // Padding on an empty Spacer gives it 8dp on each side, which is a 16dp
                        // gap between the avatar and the name column.
                        Spacer(Modifier.padding(horizontal = 8.dp))
                        Column {
                            Text(u.nickname, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(u.phone, color = textSecondary, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Card(
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = lime.copy(alpha = 0.12f)),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Text("剩余积分", color = textSecondary, fontSize = 12.sp)
                                // The balance is interpolated into a string, so any numeric type
                                // prints as-is without formatting.
                                Text("${u.balance}", color = lime, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Card(
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Text("邀请码", color = textSecondary, fontSize = 12.sp)
                                // A null referral code is shown as a dash, so the card keeps its
                                // height either way.
                                Text(u.referralCode ?: "-", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("积分不足？请前往网页版 web.example 充值", color = textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    // Logout has no busy or enabled guard, unlike the sign-in buttons.
                    OutlinedButton(
                        onClick = { model.logout() },
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("退出登录") }
                }
            }
        }

        // message and error are checked separately, so both lines can be visible at once. The `!!`
        // is needed because delegated state cannot be smart-cast after the null check.
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            Text(message!!, color = lime, fontSize = 13.sp)
        }
        // Errors use the theme's error color, while success messages use the lime accent.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(28.dp))
        // The footer sits outside the signed-in branch and is centered within the column, so it
        // appears in both states.
        Text("象派 · AI 生图平台  v2.0.0", color = textSecondary, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
