package network.imm.citizen.ui.settings

import androidx.annotation.StringRes

import network.imm.citizen.R

/** The three contactable channels; [wire] is the string stored for each channel. */
enum class ChannelOption(val wire: String, @StringRes val labelRes: Int, @StringRes val noteRes: Int) {
    /**
     * Each wire value becomes part of a NotifyPrefs key, so renaming one loses that channel's
     * saved flag.
     */
    PUSH("PUSH", R.string.channel_push, R.string.channel_push_note),
    SMS("SMS", R.string.channel_sms, R.string.channel_sms_note),
    WHATSAPP("WHATSAPP", R.string.channel_whatsapp, R.string.channel_whatsapp_note),
}
