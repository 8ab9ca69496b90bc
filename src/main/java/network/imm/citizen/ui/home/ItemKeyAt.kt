package network.imm.citizen.ui.home

/** Resolves the lazy-list key of the item at the given index. */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and the key function must give each item a unique key.
     */
    override fun invoke(index: Int) = key(items[index])
}
