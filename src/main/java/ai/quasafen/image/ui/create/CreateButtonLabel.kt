/*
 * Renders the create button's text, showing an in-progress label while generating and otherwise a
 * start label followed by the selected engine's cost label.
 */
package ai.quasafen.image.ui.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.CreateButtonLabel(
    generating: State<Boolean>,
    engine: State<Engine>,
) {
    Text(
        if (generating.value) "显影中…" else "开始显影 · ${engine.value.costLabel}",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}
