/*
 * Renders the public gallery from GalleryViewModel: works, loading and error are collected as
 * Compose state, and the works fill a two-column LazyVerticalGrid of WorkCard cells. A full-width
 * spinner row is appended while loading is true. Paging is driven from the UI: a derived atEnd
 * flag watches the last visible grid item, and an effect calls loadMore when it turns true or the
 * list grows. 刷新 calls refresh, and tapping a card stores a URL in previewUrl, which opens
 * ImageViewerDialog until it is dismissed.
 */
package ai.quasafen.image.ui.gallery

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.GalleryWork
import ai.quasafen.image.ui.components.BreathingDots
import ai.quasafen.image.ui.components.ImageViewerDialog
import ai.quasafen.image.ui.theme.lime
import ai.quasafen.image.ui.theme.textSecondary
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/** 画廊：everyone's public works as a grid; the next page loads when the end of the grid is reached. */
@Composable
fun GalleryScreen(vm: GalleryViewModel = viewModel()) {
    val works by vm.works.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    // Null means no viewer is shown; a non-null URL opens ImageViewerDialog at the end of this
    // function.
    var previewUrl by remember { mutableStateOf<String?>(null) }
    val grid = rememberLazyGridState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    // Example: with 24 works and no spinner there are 24 items, so atEnd is true once index 23 is
    // visible. With an empty grid, lastOrNull() gives null against −1, so atEnd is false.
    val atEnd by remember {
        derivedStateOf { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index == grid.layoutInfo.totalItemsCount - 1 }
    }
    // Keyed on works.size too: if the end is still visible after a page arrives, the size change
    // relaunches the effect and asks for the next page without a new scroll. The effect does not
    // check loading itself, so repeated calls during a load still reach loadMore.
    LaunchedEffect(atEnd, works.size) { if (atEnd) vm.loadMore() }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("画廊", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.refresh() }) { Text("刷新", color = lime) }
        }
        // The error line sits above the grid and does not hide works that are already loaded.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Spacer(Modifier.height(12.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = grid,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id keeps item identity stable across pages and refreshes; LazyVerticalGrid
            // throws on duplicate keys, so works must not repeat an id.
            items(works, key = { it.id }) { work -> WorkCard(work) { previewUrl = it } }
            if (loading) {
                // maxLineSpan makes the loading row take both columns instead of a single cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { BreathingDots() }
                }
            }
        }
    }
    // Dismissing sets previewUrl back to null, which removes the dialog on the next recomposition.
    previewUrl?.let { ImageViewerDialog(url = it, onDismiss = { previewUrl = null }) }
}

/**
 * One grid cell: a square, cropped, rounded thumbnail, a one-line title and a row with the author
 * and like count; onOpen receives the URL the full-size viewer should load.
 */
@Composable
private fun WorkCard(work: GalleryWork, onOpen: (String) -> Unit) {
    // Prefers the dedicated thumb and falls back to the first image; if both are missing, no image
    // is drawn and only the text shows.
    val thumb = work.thumb ?: work.images.firstOrNull()
    Column {
        if (thumb != null) {
            // Tapping opens the first full image rather than the thumbnail, falling back to the
            // thumbnail when images is empty; the title-or-prompt description is how the gallery
            // test finds the card.
            AsyncImage(
                model = ApiClient.absoluteUrl(thumb),
                contentDescription = work.title ?: work.prompt,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onOpen(work.images.firstOrNull() ?: thumb) },
            )
        }
        // Uses the same title-or-prompt fallback as the image description; long text is cut to one
        // line with an ellipsis.
        Text(work.title ?: work.prompt, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Row {
            // weight(1f) gives the author the leftover width, so the like count stays at the end
            // of the row.
            Text(work.author, color = textSecondary, fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
            Text("♥ ${work.likeCount}", color = textSecondary, fontSize = 11.sp)
        }
    }
}
