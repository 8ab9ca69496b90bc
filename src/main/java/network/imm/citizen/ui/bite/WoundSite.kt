package network.imm.citizen.ui.bite

import androidx.annotation.StringRes
import network.imm.citizen.R

/**
 * Where on the body. Each site carries its own wire identifier; [mucosal]
 * marks sites on mucous membranes.
 */
enum class WoundSite(val wire: String, @StringRes val labelRes: Int, val mucosal: Boolean = false) {
    HEAD_NECK("HEAD_NECK", R.string.site_head_neck),
    FACE("FACE", R.string.site_face),
    HAND_FINGERS("HAND_FINGERS", R.string.site_hand),
    ARM("ARM", R.string.site_arm),
    TRUNK("TRUNK", R.string.site_trunk),
    LEG("LEG", R.string.site_leg),
    FOOT("FOOT", R.string.site_foot),
    /**
     * The wire value differs from the constant name, so send [wire], never name(). This is the
     * only mucosal site.
     */
    MUCOSA("MUCOSA_EYE_MOUTH", R.string.site_mucosa, mucosal = true),
    OTHER("OTHER", R.string.site_other),
}
