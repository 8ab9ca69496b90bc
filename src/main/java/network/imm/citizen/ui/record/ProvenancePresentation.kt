package network.imm.citizen.ui.record

/** Badge and explanation string resources for a provenance tier. */
data class ProvenancePresentation(
    val badgeRes: Int,
    val explanationRes: Int,
    val countsTowardOfficialCoverage: Boolean,
)
