/*
 * Draws a loading indicator of three lime circles in a row whose opacity pulses between 0.2 and 1,
 * each dot starting 300 ms after the one before it, so the brightness appears to travel from left
 * to right. A single infinite transition drives all three dot animations.
 */
package ai.quasafen.image.ui.components

import ai.quasafen.image.ui.theme.lime
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BreathingDots(size: Dp = 10.dp, spacing: Dp = 10.dp) {
    // One remembered transition gives all the dots a shared clock that keeps running across
    // recompositions.
    val infinite = rememberInfiniteTransition(label = "breathing")
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indexes 0, 1 and 2 get start offsets of 0, 300 and 600 ms. Each tween rises for 900 ms
        // and then falls back for 900 ms (Reverse), so each dot repeats every 1800 ms.
        repeat(3) { index ->
            val alpha by infinite.animateFloat(
                initialValue = 0.2f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(900),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 300)
                ),
                label = "dot$index"
            )
            // Alpha comes before background in the modifier chain, so the lime fill fades. The
            // size parameter sets each circle's diameter.
            Box(
                modifier = Modifier
                    .size(size)
                    .alpha(alpha)
                    .background(lime, CircleShape)
            )
        }
    }
}
