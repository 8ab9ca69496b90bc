/*
 * Turns raw record codes into what the screen shows: provenance tiers become badge and explanation
 * string resources plus a coverage flag, and purpose, access-channel and legal-basis codes become
 * fixed English labels.
 */
package network.imm.citizen.ui.record

import network.imm.citizen.R

/**
 * A null tier gets the not-synced badge, tiers 0 and 1 do not count toward official coverage, and
 * tiers 2 to 4 do; any other value, such as 5 or -1, gets the unknown badge and does not count.
 */
fun provenancePresentation(tier: Int?): ProvenancePresentation = when (tier) {
    null -> ProvenancePresentation(
        R.string.provenance_not_synced,
        R.string.provenance_not_synced_body,
        countsTowardOfficialCoverage = false,
    )
    0 -> ProvenancePresentation(R.string.provenance_t0, R.string.provenance_t0_body, false)
    1 -> ProvenancePresentation(R.string.provenance_t1, R.string.provenance_t1_body, false)
    2 -> ProvenancePresentation(R.string.provenance_t2, R.string.provenance_t2_body, true)
    3 -> ProvenancePresentation(R.string.provenance_t3, R.string.provenance_t3_body, true)
    4 -> ProvenancePresentation(R.string.provenance_t4, R.string.provenance_t4_body, true)
    else -> ProvenancePresentation(
        R.string.provenance_unknown,
        R.string.provenance_unknown_body,
        countsTowardOfficialCoverage = false,
    )
}

/** "When" + "via" line for an access row. */
fun AccessEntryUi.whenLine(): String = "$at · $viaDisplay"

/**
 * Matching is exact and case-sensitive, so "treatment" is not matched; any unmatched code is
 * returned unchanged.
 */
fun purposeDisplay(purpose: String): String = when (purpose) {
    "TREATMENT" -> "To treat you"
    "PROGRAMME_ADMIN" -> "Immunisation programme administration"
    "PUBLIC_HEALTH_SURVEILLANCE" -> "Public-health monitoring"
    "REMINDERS" -> "Sending your reminders"
    "CORE_SERVICE" -> "Running your record"
    else -> purpose
}

/**
 * An unmatched channel code is shown as it stands.
 */
fun viaDisplay(via: String): String = when (via) {
    "QR_SCAN" -> "QR code scan"
    "OTP" -> "One-time code read out"
    "CONSOLE" -> "Health-programme console"
    "ABDM" -> "ABDM health-record network"
    "BREAK_GLASS" -> "Emergency access"
    else -> via
}

/**
 * An unmatched legal-basis code is also returned unchanged.
 */
fun legalBasisDisplay(basis: String): String = when (basis) {
    "CONSENT" -> "Your consent"
    "PUBLIC_HEALTH" -> "Public-health law"
    "LEGAL_OBLIGATION" -> "Legal obligation"
    "VITAL_INTEREST" -> "Medical emergency"
    else -> basis
}
