package network.imm.citizen.ui.home

/** Resolves the lazy-list content type of the item at the given index. */
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null from contentType is an allowed type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
