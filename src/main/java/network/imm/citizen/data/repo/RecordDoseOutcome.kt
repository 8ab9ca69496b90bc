package network.imm.citizen.data.repo

import network.imm.citizen.data.api.RecordDoseResponse

/** Outcome of recording a self-given dose. */
sealed interface RecordDoseOutcome {
    /** The server recorded the dose. */
    data class Recorded(val response: RecordDoseResponse) : RecordDoseOutcome

    /** The server already had this dose (an idempotent replay). */
    data class AlreadyRecorded(val response: RecordDoseResponse) : RecordDoseOutcome

    /** Not sent yet; op [opId] stays queued for the background sync. */
    data class Queued(val opId: String) : RecordDoseOutcome

    /** Rejected for good; [field] names the offending input when known. */
    data class Rejected(val code: String, val field: String?) : RecordDoseOutcome
}
