package network.imm.citizen.ui.schedule

import java.time.LocalDate

/** A dose slot as the UI cares about it. */
public data class DoseUi(
    public val doseId: String,
    public val label: String,
    public val due: LocalDate?,
    public val nominalDue: LocalDate?,
    public val windowStart: LocalDate?,
    public val windowEnd: LocalDate?,
    public val state: DoseUiState,
    public val administeredOn: LocalDate?,
    public val windowExceededByInterval: Boolean,
    public val notApplicableReason: String?,
)
