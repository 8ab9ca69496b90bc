package network.imm.citizen.ui.settings

/** Quiet-hours window. Times are minutes-of-day; a `startMinute > endMinute` window crosses midnight. */
data class QuietHours(val startMinute: Int, val endMinute: Int) {
    init {
        // 1439 is 23:59; negative values or values of 1440 and above throw
        // IllegalArgumentException.
        require(startMinute in 0..1439) { "startMinute out of range" }
        require(endMinute in 0..1439) { "endMinute out of range" }
    }
}
