/*
 * Pairs each ownership answer with a fixed wire string, equal to its constant name, and a
 * localized label resource.
 */
package network.imm.citizen.ui.bite

import androidx.annotation.StringRes

import network.imm.citizen.R

/** The four ownership wire values, verbatim. */
enum class AnimalOwnership(val wire: String, @StringRes val labelRes: Int) {
    PET("PET", R.string.owner_pet),
    STRAY("STRAY", R.string.owner_stray),
    WILD("WILD", R.string.owner_wild),
    UNKNOWN("UNKNOWN", R.string.owner_unknown),
}
