package network.imm.citizen.ui.schedule

import java.time.LocalDate

/** A dose slot as the UI cares about it. */
public data class DoseUi(
    public final val doseId: String,
    public final val label: String,
    public final val due: LocalDate?,
    public final val nominalDue: LocalDate?,
    public final val windowStart: LocalDate?,
    public final val windowEnd: LocalDate?,
    public final val state: DoseUiState,
    public final val administeredOn: LocalDate?,
    public final val windowExceededByInterval: Boolean,
    public final val notApplicableReason: String?,
)
