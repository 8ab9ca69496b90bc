/*
 * Stores reminder settings in a private SharedPreferences file: a flag for each channel and the
 * quiet-hours start and end minutes. Each getter reads the file directly, and each setter writes
 * through apply. Unset values fall back to true for channels and to DEFAULT_QUIET_HOURS for quiet
 * hours.
 */
package network.imm.citizen.ui.settings

import android.content.Context

/**
 * Reminder channel + quiet-hours helper (SharedPreferences).
 *
 * Quiet hours are minutes-of-day; a `startMinute > endMinute` window crosses
 * midnight (e.g. 21:00–07:00). Channels default to enabled.
 */
class NotifyPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The key is KEY_CHANNEL followed by the wire string, so SMS is stored under "channel_SMS". An
     * unset key reads as enabled.
     */
    fun channelEnabled(wire: String): Boolean = prefs.getBoolean("$KEY_CHANNEL$wire", true)
    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    fun setChannelEnabled(wire: String, enabled: Boolean) {
        prefs.edit().putBoolean("$KEY_CHANNEL$wire", enabled).apply()
    }

    /**
     * Falls back to 1260 (21:00) when the value is unset. Values are stored as given, and the
     * 0..1439 check runs only when a QuietHours is built from them.
     */
    var quietStartMinute: Int
        get() = prefs.getInt(KEY_QUIET_START, DEFAULT_QUIET_HOURS.startMinute)
        set(v) = prefs.edit().putInt(KEY_QUIET_START, v).apply()

    /**
     * Falls back to 480 (07:00) when the value is unset.
     */
    var quietEndMinute: Int
        get() = prefs.getInt(KEY_QUIET_END, DEFAULT_QUIET_HOURS.endMinute)
        set(v) = prefs.edit().putInt(KEY_QUIET_END, v).apply()

    private companion object {
        const val FILE = "vaxwin_notify_prefs"
        const val KEY_CHANNEL = "channel_"
        const val KEY_QUIET_START = "quiet_start_minute"
        const val KEY_QUIET_END = "quiet_end_minute"
    }
}
