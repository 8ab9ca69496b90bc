/*
 * Holds the fixed data behind the settings screens: the deletion confirmation word, the language
 * choices, the default quiet hours, the consent purposes in display order, and the deletion bullet
 * points. It also turns minutes-of-day into English 12-hour labels. formatQuietHours builds on
 * formatMinuteOfDay to show a QuietHours window as one string.
 */
package network.imm.citizen.ui.settings

import java.util.Locale

import network.imm.citizen.R

/** Typed phrase the user must enter to enable destructive deletion. */
const val DELETE_CONFIRM_WORD: String = "DELETE"

/**
 * Each tag is paired with its language's name in that language's own script, and the list order is
 * the order shown.
 */
val LANGUAGES = listOf(
    LanguageOption("en", "English"),
    LanguageOption("hi", "हिन्दी"),
    LanguageOption("ml", "മലയാളം"),
    LanguageOption("ta", "தமிழ்"),
    LanguageOption("te", "తెలుగు"),
    LanguageOption("kn", "ಕನ್ನಡ"),
    LanguageOption("bn", "বাংলা"),
    LanguageOption("mr", "मराठी"),
)

/** Default quiet hours 21:00 → 07:00 (1260 → 480); see [QuietHours]. */
val DEFAULT_QUIET_HOURS = QuietHours(startMinute = 21 * 60, endMinute = 7 * 60)

/** The consent purposes, in display order. */
val PURPOSES = listOf(
    PurposeInfo(
        "CORE_SERVICE",
        R.string.purpose_core_title,
        R.string.purpose_core_body,
        withdrawable = false,
        continuesNoteRes = R.string.purpose_core_note,
    ),
    PurposeInfo(
        "REMINDERS",
        R.string.purpose_reminders_title,
        R.string.purpose_reminders_body,
        withdrawable = true,
        continuesNoteRes = R.string.purpose_reminders_note,
    ),
    PurposeInfo(
        "PUBLIC_HEALTH_REPORTING",
        R.string.purpose_reporting_title,
        R.string.purpose_reporting_body,
        withdrawable = false,
        continuesNoteRes = R.string.purpose_reporting_note,
    ),
    PurposeInfo("RESEARCH", R.string.purpose_research_title, R.string.purpose_research_body, withdrawable = true),
    PurposeInfo(
        "SERVICE_IMPROVEMENT",
        R.string.purpose_improvement_title,
        R.string.purpose_improvement_body,
        withdrawable = true,
    ),
)

/**
 * String resources for the points shown before deletion, in the order listed.
 */
val DELETE_POINTS = listOf(
    R.string.delete_point_identity,
    R.string.delete_point_deidentified,
    R.string.delete_point_unsynced,
    R.string.delete_point_reminders,
)

/** "9:30 pm" style label for a minutes-of-day value — English numerals. */
fun formatMinuteOfDay(minute: Int): String {
    // Integer division splits the minutes, so 1290 gives h = 21 and m = 30.
    val h = minute / 60
    val m = minute % 60
    // Hours 0 to 11 are am and hours 12 to 23 are pm.
    val period = if (h < 12) "am" else "pm"
    // Hour 0 shows as 12 am, hour 12 stays 12 pm, and hours 13 to 23 drop by 12, so 1290 becomes
    // "9:30 pm".
    val displayHour = when {
        h == 0 -> 12
        h > 12 -> h - 12
        else -> h
    }
    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
    return "%d:%02d %s".format(Locale.ENGLISH, displayHour, m, period)
}

/**
 * The default window renders as "9:00 pm – 7:00 am". A window that crosses midnight shows only
 * through its start coming after its end.
 */
fun formatQuietHours(q: QuietHours): String =
    "${formatMinuteOfDay(q.startMinute)} – ${formatMinuteOfDay(q.endMinute)}"
