package network.imm.citizen.ui.home

/** Resolves the lazy-list key of the item at the given index. */
internal class ItemKeyAt2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and each item's key must be unique in the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
