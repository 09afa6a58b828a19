/*
 * Data class for one generation record; status and createdAt are plain strings, and thumb and
 * error are nullable.
 */
package ai.quasafen.image.data

data class GenerationItem(
    val id: String,
    val status: String,
    val prompt: String,
    val model: String,
    val size: String,
    val images: List<String>,
    val thumb: String?,
    val error: String?,
    val createdAt: String,
)
