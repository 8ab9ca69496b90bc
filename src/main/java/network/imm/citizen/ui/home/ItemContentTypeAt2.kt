package network.imm.citizen.ui.home

/** Resolves the lazy-list content type of the item at the given index. */
internal class ItemContentTypeAt2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; contentType may return null for an item.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
