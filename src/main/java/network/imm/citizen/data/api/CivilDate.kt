package network.imm.citizen.data.api

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.serialization.Serializable

/**
 * Civil date from the API, carried as its raw ISO `yyyy-MM-dd` string.
 *
 * The value is kept as-is; it is only parsed with java.time on demand, and an unparseable value
 * is shown raw rather than rejected.
 */
@Serializable(with = CivilDateSerializer::class)
data class CivilDate(val iso: String) : Comparable<CivilDate> {

    /** Parses [iso] as an ISO local date, or null if it is not one. */
    fun toLocalDateOrNull(): LocalDate? = try {
        // Accepts only strict yyyy-MM-dd; unpadded fields or a time suffix fail.
        LocalDate.parse(iso)
    } catch (e: Exception) {
        // Any parse failure becomes null, so display falls back to the raw string and isPresent
        // reads false.
        null
    }

    /** True when [iso] contains a parseable date. */
    val isPresent: Boolean get() = toLocalDateOrNull() != null

    /** Localized display of the parsed date, or the raw [iso] when unparseable (the fallback). */
    fun display(locale: Locale): String {
        val date = toLocalDateOrNull() ?: return iso
        // MEDIUM output varies by locale.
        val fmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        return date.format(fmt)
    }

    // ISO dates order correctly as plain strings.
    override fun compareTo(other: CivilDate): Int = iso.compareTo(other.iso)
    override fun toString(): String = iso

    companion object {
        /**
         * Fixed +05:30 offset with no daylight saving, so the IST day starts at 18:30 UTC; a
         * timestamp at 19:00 UTC already falls on the next civil date.
         */
        val IST: ZoneOffset = ZoneOffset.ofHoursMinutes(5, 30)

        /** Wraps a local date as its ISO string. */
        fun of(d: LocalDate): CivilDate = CivilDate(d.toString())

        /** Today's civil date in IST (India Standard Time). */
        fun todayInIST(nowMs: Long = System.currentTimeMillis()): CivilDate =
            of(
                Instant.ofEpochMilli(nowMs)
                    .atOffset(IST)
                    .toLocalDate()
            )
    }
}
