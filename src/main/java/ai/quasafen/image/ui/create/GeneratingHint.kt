/*
 * Centers BreathingDots over a small status line in textSecondary, with 48 dp of vertical padding;
 * it holds no state, so the caller decides when it is shown.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.ui.components.BreathingDots
import ai.quasafen.image.ui.theme.textSecondary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stands where the result goes while a job runs. */
@Composable
fun GeneratingHint() {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        BreathingDots()
        Spacer(Modifier.height(16.dp))
        // CreateTest looks for this exact text while a job runs, so changing the wording breaks
        // that test.
        Text("正在显影，请稍候…", color = textSecondary, fontSize = 13.sp)
    }
}
