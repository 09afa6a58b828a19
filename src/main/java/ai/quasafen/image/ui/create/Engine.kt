/*
 * Defines three image engines as enum constants, each pairing a key string with Chinese display
 * text, a cost label and tagline, and its own list of size options.
 */
package ai.quasafen.image.ui.create

enum class Engine(
    val key: String, val displayName: String, val costLabel: String, val tagline: String,
    val sizes: List<SizeOption>,
) {
    LITE(
        key = "seedream-lite", displayName = "疾影 Lite", costLabel = "10 分", tagline = "极速出图",
        sizes = listOf(
            SizeOption("1024x1024", "方形", "1:1"),
            SizeOption("1360x1024", "横图", "4:3"),
            SizeOption("1024x1360", "竖图", "3:4"),
        ),
    ),
    PRO(
        key = "seedream-pro", displayName = "显影 Pro", costLabel = "15–30 分", tagline = "画质增强",
        sizes = listOf(
            SizeOption("1024x1024", "方形", "1:1"),
            SizeOption("1360x1024", "横图", "4:3"),
            SizeOption("1024x1360", "竖图", "3:4"),
        ),
    ),
    /**
     * Unlike LITE and PRO, MAX offers 3:2 and 2:3 sizes at 1536 pixels wide or tall instead of 4:3
     * and 3:4 at 1360.
     */
    MAX(
        key = "gpt-image-2.5", displayName = "幻彩 Max", costLabel = "100 分", tagline = "旗舰质感",
        sizes = listOf(
            SizeOption("1024x1024", "方形", "1:1"),
            SizeOption("1536x1024", "横图", "3:2"),
            SizeOption("1024x1536", "竖图", "2:3"),
        ),
    ),
}
