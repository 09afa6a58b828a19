/*
 * Draws a 64dp rounded thumbnail for one history entry, loading its image from an absolute URL and
 * highlighting the entry whose id matches the current selection.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.GenerationItem
import ai.quasafen.image.ui.theme.lime

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/** 一条历史记录的缩略图；tap 设为当前显示。 */
@Composable
internal fun LazyItemScope.CreateItemContent(
    item: GenerationItem,
    vm: CreateViewModel,
    current: State<GenerationItem?>,
) {
    // Uses the thumb and falls back to the first full image; with neither, it returns early and
    // draws nothing for this entry.
    val thumb = item.thumb ?: item.images.firstOrNull() ?: return
    // Matching by id rather than by equality; when nothing is selected, current is null and no
    // thumbnail is active.
    val active = item.id == current.value?.id
    // Inactive thumbnails get a zero-width surface-coloured border and active ones a 2dp lime
    // border; tapping calls vm.select.
    AsyncImage(
        model = ApiClient.absoluteUrl(thumb),
        contentDescription = item.prompt,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                if (active) 2.dp else 0.dp,
                if (active) lime else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(12.dp),
            )
            .clickable { vm.select(item) },
    )
}
