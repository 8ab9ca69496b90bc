package network.imm.citizen.ui.bite

import java.time.LocalDate

/**
 * The bite report form. Everything unanswered stays unanswered; the tri-state
 * answers default to unsure.
 */
data class BiteForm(
    /** Days before today the bite happened. */
    val daysAgo: Int? = null,
    val species: AnimalSpecies? = null,
    val ownership: AnimalOwnership? = null,
    val availableForObservation: TriState = TriState.UNSURE,
    val sites: Set<WoundSite> = emptySet(),
    val bleeding: TriState = TriState.UNSURE,
) {
    /** True once both when and what are answered. */
    val complete: Boolean get() = daysAgo != null && species != null

    /** The incident date — today minus the answer. */
    fun occurredOn(today: LocalDate): LocalDate = today.minusDays(daysAgo?.toLong() ?: 0)
}
