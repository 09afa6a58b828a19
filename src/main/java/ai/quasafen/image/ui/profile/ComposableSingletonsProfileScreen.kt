/*
 * Holds two composable lambdas with a RowScope receiver, each drawing one fixed Chinese Text, so
 * callers inside a Row can reuse them.
 */
package ai.quasafen.image.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Container of all compose singleton lambdas defined for ProfileScreen.
 */
object ComposableSingletonsProfileScreenKt {
    internal var loginButtonLabel:
        @Composable RowScope.() -> Unit =
            @Composable {
                Text("登录 / 注册", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

    internal var logoutButtonLabel:
        @Composable RowScope.() -> Unit =
            @Composable {
                // The color is read from MaterialTheme's error color at composition time, so it
                // follows the surrounding theme.
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }

}
