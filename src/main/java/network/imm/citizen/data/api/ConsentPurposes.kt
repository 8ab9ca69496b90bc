/*
 * Shared string constants naming consent purposes, so every caller uses one spelling per purpose.
 */
package network.imm.citizen.data.api

object ConsentPurposes {
    const val CORE_SERVICE = "CORE_SERVICE"
    const val REMINDERS = "REMINDERS"
    const val PUBLIC_HEALTH_REPORTING = "PUBLIC_HEALTH_REPORTING"
    const val RESEARCH = "RESEARCH"
    const val SERVICE_IMPROVEMENT = "SERVICE_IMPROVEMENT"
}
