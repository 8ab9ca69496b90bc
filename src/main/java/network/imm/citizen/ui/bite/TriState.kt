package network.imm.citizen.ui.bite

import network.imm.citizen.R

/** The form's three-way answers; [wire] is null for unsure. */
enum class TriState(val wire: Boolean?, val labelRes: Int) {
    YES(true, R.string.tri_yes),
    NO(false, R.string.tri_no),
    /**
     * UNSURE sends null, so the wire carries no yes or no.
     */
    UNSURE(null, R.string.tri_unsure),
}
