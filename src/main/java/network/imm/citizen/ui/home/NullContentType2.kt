package network.imm.citizen.ui.home

/** Default content type for list items: every item has none. */
internal object NullContentType2 : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items count as one content type.
     */
    override fun invoke(item: Any?) = null
}
