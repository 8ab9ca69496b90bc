package network.imm.citizen.data.sync

import java.security.SecureRandom

/**
 * RFC 9562 UUID version 7: a 48-bit Unix-millisecond timestamp, then random bits. Ids minted in
 * the same millisecond carry an increasing 12-bit counter in `rand_a`, so ids from this process
 * sort in the order they were made.
 */
object Uuid7 {
    private val random = SecureRandom()
    private val pattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

    private var lastMs = -1L
    private var counter = 0

    /** A new lowercase UUIDv7 string. */
    @Synchronized
    fun generate(): String {
        var ms = System.currentTimeMillis()
        if (ms <= lastMs) {
            // Same (or an earlier) millisecond: step the counter; when it runs out, borrow the next
            // millisecond.
            ms = lastMs
            counter++
            if (counter > 0xFFF) {
                ms++
                counter = random.nextInt(0x800)
            }
        } else {
            counter = random.nextInt(0x800)
        }
        lastMs = ms
        val msb = (ms and 0xFFFF_FFFF_FFFFL shl 16) or (0x7L shl 12) or counter.toLong()
        val lsb = (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFFL) or Long.MIN_VALUE
        return java.util.UUID(msb, lsb).toString()
    }

    /** True for a well-formed UUID string whose version is 7 and variant is RFC 9562's. */
    fun isValid(s: String): Boolean = pattern.matches(s)
}
