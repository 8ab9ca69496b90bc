package network.imm.citizen.ui.bite

import java.util.Locale

import network.imm.citizen.R

/**
 * String resource ids for the first-aid wash steps, listed in display order.
 */
val FIRST_AID_STEPS = listOf(
    R.string.bite_wash_step1,
    R.string.bite_wash_step2,
    R.string.bite_wash_step3,
)

/**
 * Null for a missing or non-positive distance; otherwise the distance in km
 * with one decimal.
 */
fun formatDistanceKm(km: Double?): String? =
    km?.takeIf { it > 0.0 }?.let { String.format(Locale.ENGLISH, "%.1f km", it) }
