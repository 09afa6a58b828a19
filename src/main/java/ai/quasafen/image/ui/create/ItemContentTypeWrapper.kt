/*
 * Turns an item-based content-type function into an index-based lookup over a list.
 */
package ai.quasafen.image.ui.create

private class ItemContentTypeWrapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
