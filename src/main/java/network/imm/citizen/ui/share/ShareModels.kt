package network.imm.citizen.ui.share

import network.imm.citizen.R
import java.util.Locale

/** Purpose-of-use sent when minting a share credential. */
const val SHARE_PURPOSE_TREATMENT = "TREATMENT"

/** The record segments a shared credential carries. */
val SHARE_SCOPES = listOf("demographics", "doses", "courses")

/** Citizen-facing countdown clock (seconds → "m:ss"), e.g. 3:42. Negative input shows 0:00. */
fun formatCountdown(seconds: Int): String {
    // Without clamping, -65 would print as "-1:-5".
    val s = seconds.coerceAtLeast(0)
    // Locale.ENGLISH keeps ASCII digits whatever the device locale; 222 seconds gives 3:42.
    return "%d:%02d".format(Locale.ENGLISH, s / 60, s % 60)
}

/** The consent terms shown on the share screen, one string resource per line. */
val SHARE_TERMS_LINES = listOf(
    R.string.share_terms_shared,
    R.string.share_terms_not_shared,
    R.string.share_terms_seen_by,
    R.string.share_terms_logged,
)
