/*
 * Data class for one gallery work; title and thumb are nullable, and the other fields are not.
 */
package ai.quasafen.image.data

data class GalleryWork(
    val id: String,
    val num: Int,
    val title: String?,
    val prompt: String,
    val author: String,
    val likeCount: Int,
    val images: List<String>,
    val thumb: String?,
)
