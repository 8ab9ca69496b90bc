package network.imm.citizen.ui.share

import androidx.annotation.StringRes
import network.imm.citizen.R

/** One explicit-consent pre-authorization choice. minutes == 0 means approve-each (strict, the default). */
enum class PreauthOption(val minutes: Int, @StringRes val labelRes: Int) {
    /**
     * Zero minutes reaches the repository as null, meaning no pre-authorization window.
     */
    APPROVE_EACH(0, R.string.share_preauth_each),
    FIFTEEN(15, R.string.share_preauth_15m),
    SIXTY(60, R.string.share_preauth_1h),
}
