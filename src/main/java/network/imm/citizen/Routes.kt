package network.imm.citizen

/**
 * Screen route constants for the Compose NavHost.
 *
 * Parameterized destinations take a `{beneficiaryId}` path segment; the schedule route also
 * takes a `{courseId}` segment.
 */
object Routes {
    const val HOME = "home"
    const val ADD_MEMBER = "home/add"
    const val SETTINGS = "settings"
    /**
     * Each pattern must match its builder below segment for segment.
     */
    const val SCHEDULE_PATTERN = "schedule/{beneficiaryId}/{courseId}"
    const val SHARE_PATTERN = "share/{beneficiaryId}"
    const val BITE_PATTERN = "bite/{beneficiaryId}"
    const val RECORD_PATTERN = "record/{beneficiaryId}"

    /**
     * Ids are not encoded, so an id containing '/' adds segments and no pattern matches.
     */
    fun schedule(beneficiaryId: String, courseId: String): String = "schedule/$beneficiaryId/$courseId"

    fun share(beneficiaryId: String): String = "share/$beneficiaryId"

    fun bite(beneficiaryId: String): String = "bite/$beneficiaryId"

    fun record(beneficiaryId: String): String = "record/$beneficiaryId"
}
