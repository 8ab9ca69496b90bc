package network.imm.citizen.ui.settings

import androidx.annotation.StringRes

/**
 * A consent purpose shown on the consent screen. Only [withdrawable] purposes
 * can be withdrawn; [continuesNoteRes] optionally explains what continues.
 */
data class PurposeInfo(
    val code: String,
    @StringRes val titleRes: Int,
    @StringRes val plainRes: Int,
    val withdrawable: Boolean,
    @StringRes val continuesNoteRes: Int? = null,
)
