package network.imm.citizen.ui.share

/** UI state of the Share screen; [payload] is the current QR content, null while none is live. */
data class ShareUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val payload: String? = null,
    val tokenId: String? = null,
    /** Seconds until the next rotation (counts down each second). */
    val secondsLeft: Int = 0,
    /** Full rotation window of the current credential. */
    val rotateSeconds: Int = 0,
    val preauth: PreauthOption = PreauthOption.APPROVE_EACH,
    /** "h:mm a" end time of the active pre-authorization window, null for approve-each. */
    val preauthUntil: String? = null,
)
