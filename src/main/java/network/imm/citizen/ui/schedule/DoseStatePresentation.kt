/*
 * Pairs a dose's optional helper string resource with its urgency flag.
 */
package network.imm.citizen.ui.schedule

public data class DoseStatePresentation(
    public val helperRes: Int?,
    public val urgent: Boolean,
)
