package network.imm.citizen.ui.home

/** Default content type for list items: every item has none. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?) = null
}
