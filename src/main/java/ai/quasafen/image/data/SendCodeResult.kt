/*
 * Data class carrying a demo flag, a nullable devCode and an expiry in seconds.
 */
package ai.quasafen.image.data

data class SendCodeResult(
    val demo: Boolean,
    val devCode: String?,
    val expiresInSec: Int,
)
