package ai.quasafen.image.ui.create

/**
 * id: 尺寸（宽x高）。label: 可读名称。ratio: 宽高比文字。
 */
data class SizeOption(val id: String, val label: String, val ratio: String)
