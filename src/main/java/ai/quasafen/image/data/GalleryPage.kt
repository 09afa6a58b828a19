/*
 * Data class grouping a total count, a has-more flag and a list of GalleryWork values.
 */
package ai.quasafen.image.data

data class GalleryPage(
    val total: Int,
    val hasMore: Boolean,
    val works: List<GalleryWork>,
)
