package network.imm.citizen.ui.settings

/**
 * Plain-language withdrawal result for the UI: when the withdrawal was
 * recorded, what is being retained, and whether a safety task was created.
 */
data class WithdrawResultUi(
    /** When the withdrawal was recorded. */
    val withdrawnAt: String,
    /** Per-purpose plain-language retentions. */
    val retained: List<RetainedPurposeUi>,
    /** Whether a safety task was created alongside the withdrawal. */
    val safetyTaskCreated: Boolean,
)
