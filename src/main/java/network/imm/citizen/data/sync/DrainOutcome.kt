/*
 * Per-drain tallies, summed across batches; retryNeeded flags a network or retryable failure.
 */
package network.imm.citizen.data.sync

data class DrainOutcome(
    val accepted: Int = 0,
    val duplicates: Int = 0,
    val conflicts: Int = 0,
    val failed: Int = 0,
    val retryNeeded: Boolean = false,
)
