package network.imm.citizen.ui.share

/** Locale-free UI error strings for the share flow. */
object ShareErrors {
    /**
     * Shown for every mint failure, not only for connectivity errors.
     */
    const val OFFLINE =
        "A live code needs a connection. Reconnect and try again — or the clinic can verify you by " +
            "reading a one-time code sent by SMS."
}
