package network.imm.citizen.data.repo

import network.imm.citizen.data.api.CreateExposureResponse

/** Outcome of reporting an exposure. */
sealed interface ReportExposureOutcome {
    /** Reported; [response] carries the guidance and the nearest facilities. */
    data class Reported(val response: CreateExposureResponse) : ReportExposureOutcome

    /** Queued for the background sync. */
    data object Queued : ReportExposureOutcome

    /** Rejected for good with the server's [code]. */
    data class Rejected(val code: String) : ReportExposureOutcome
}
