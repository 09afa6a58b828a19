package ai.quasafen.image.ui.create

/** Maps a list index to the key of the item at that index. */
private class ItemKeyWrapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when the index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
