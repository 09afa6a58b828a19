package ai.quasafen.image.ui.create

/**
 * Stateless singleton that ignores its argument, so one instance serves every list.
 */
private object DefaultItemContentType : (Any) -> Any? {

    // Every item gets the same (null) content type.
    override fun invoke(item: Any) = null
}
