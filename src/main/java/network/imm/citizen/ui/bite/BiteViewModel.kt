package network.imm.citizen.ui.bite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.CreateCourseRequest
import network.imm.citizen.data.api.CreateExposureRequest
import network.imm.citizen.data.api.ExposureAnimal
import network.imm.citizen.data.api.ExposureWound
import network.imm.citizen.data.api.SelfReport
import network.imm.citizen.data.repo.ExposureRepository
import network.imm.citizen.data.repo.ReportExposureOutcome
import network.imm.citizen.data.sync.Uuid7

/**
 * The bite flow. [continueFromWash] → [submitIncident] reports the exposure
 * (→ a facility list) → the first dose is confirmed → the reminder course
 * starts with a self-report of the last dose date and facility text.
 *
 * Day-granularity dates go through [CivilDate] in IST: the "I took my first
 * dose N days ago" answer becomes a civil date, and the exposure time is noon IST.
 */
class BiteViewModel(
    private val exposures: ExposureRepository,
    private val api: ApiClient,
    private val beneficiaryId: String,
    private val today: () -> LocalDate = { CivilDate.todayInIST().toLocalDateOrNull() ?: LocalDate.now() },
) : ViewModel() {

    private val _state = MutableStateFlow(BiteUiState())
    val state: StateFlow<BiteUiState> = _state.asStateFlow()

    /**
     * One value for this bite's course creation — minted on first use, reused on
     * every retry. The key is a wire value, never shown.
     */
    private val courseIdempotencyKey: String by lazy { Uuid7.generate() }

    fun continueFromWash() {
        _state.value = _state.value.copy(step = BiteStep.INCIDENT)
    }

    fun updateForm(form: BiteForm) {
        _state.value = _state.value.copy(form = form)
    }

    fun updateFirstDose(daysAgo: Int, facilityText: String) {
        _state.value = _state.value.copy(firstDoseDaysAgo = daysAgo, facilityFreeText = facilityText)
    }

    /** Does nothing until the form is complete, or while a submission is running. */
    fun submitIncident() {
        val s = _state.value
        // The submitting flag is set before the launch, so a second tap during a report returns
        // here and sends nothing.
        if (!s.form.complete || s.submitting) return
        _state.value = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            // Uses the form captured at the tap; edits made while the request runs are not in this
            // report.
            when (val outcome = exposures.report(buildExposureReq(s.form))) {
                is ReportExposureOutcome.Reported -> _state.value = _state.value.copy(
                    step = BiteStep.FACILITIES,
                    submitting = false,
                    exposureId = outcome.response.exposureId,
                    facilities = outcome.response.nearestFacilities.map {
                        FacilityUi(
                            it.facilityId, it.name, it.district,
                            it.distanceKm.takeIf { km -> km > 0.0 },
                            it.hasRig, it.rigUpdatedAt,
                        )
                    },
                    facilitiesUnavailable = outcome.response.nearestFacilities.isEmpty(),
                )
                // Queued for a later send: no facility list is available yet.
                ReportExposureOutcome.Queued -> _state.value = _state.value.copy(
                    step = BiteStep.FACILITIES,
                    submitting = false,
                    facilitiesUnavailable = true,
                    queuedOffline = true,
                )
                is ReportExposureOutcome.Rejected -> _state.value = _state.value.copy(
                    submitting = false,
                    error = BiteErrors.reportRejected(outcome.code),
                )
            }
        }
    }

    fun continueToFirstDose() {
        // Clears any error left from the incident step.
        _state.value = _state.value.copy(step = BiteStep.FIRST_DOSE, error = null)
    }

    fun confirmFirstDose() {
        val s = _state.value
        // No form or exposure check here; only a running submission stops a repeat.
        if (s.submitting) return
        // A daysAgo of 3 gives the date three days before today().
        val lastDoseOn = today().minusDays(s.firstDoseDaysAgo.toLong())
        _state.value = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            try {
                // Every retry in this ViewModel sends the same key; a new instance mints a new
                // one.
                val course = api.createCourse(
                    CreateCourseRequest(
                        beneficiaryId,
                        s.exposureId,
                        selfReport = SelfReport(
                            firstDoseConfirmedOn = CivilDate.of(lastDoseOn),
                            facilityFreeText = s.facilityFreeText.takeIf { it.isNotBlank() },
                        ),
                    ),
                    idempotencyKey = courseIdempotencyKey,
                )
                // Copies from the current state, not s, so field edits made during the call are
                // kept.
                _state.value = _state.value.copy(
                    step = BiteStep.DONE,
                    submitting = false,
                    courseId = course.course.courseId,
                )
            } catch (_: IOException) {
                // Offline: stay on this step so the user can retry; a retry
                // reuses the same idempotency key.
                _state.value = _state.value.copy(
                    submitting = false,
                    error = BiteErrors.OFFLINE_COURSE,
                )
            } catch (e: ApiException) {
                // The step stays unchanged, so the user can retry with the same key.
                _state.value = _state.value.copy(
                    submitting = false,
                    error = BiteErrors.courseFailed(e.error.code),
                )
            }
        }
    }

    // Sends nothing: a reported exposure stays without a reminder course.
    fun skipFirstDose() {
        _state.value = _state.value.copy(step = BiteStep.DONE)
    }

    private fun buildExposureReq(f: BiteForm): CreateExposureRequest {
        // occurredOn is a date only, counted from today().
        val occurredOn = f.occurredOn(today())
        // Noon IST is 06:30 UTC, so the calendar date stays the same when the time is read in UTC.
        val occurredAt = occurredOn.atTime(LocalTime.NOON).atOffset(CivilDate.IST).format(
            DateTimeFormatter.ISO_OFFSET_DATE_TIME,
        )
        // A missing species is sent as OTHER and a missing ownership as UNKNOWN.
        return CreateExposureRequest(
            beneficiaryId = beneficiaryId,
            occurredAt = occurredAt,
            animal = ExposureAnimal(
                species = f.species?.wire ?: AnimalSpecies.OTHER.wire,
                ownership = (f.ownership ?: AnimalOwnership.UNKNOWN).wire,
                null,
                availableForObservation = f.availableForObservation.wire,
            ),
            wound = ExposureWound(
                sites = f.sites.map { it.wire },
                bleeding = f.bleeding.wire,
                // true when any site is mucosal, otherwise absent
                mucosal = f.sites.any { it.mucosal }.takeIf { it },
            ),
            null,
            "CITIZEN_APP",
        )
    }
}

/** Builds [BiteViewModel] with the default clock. */
fun biteViewModelFactory(
    exposures: ExposureRepository,
    api: ApiClient,
    beneficiaryId: String,
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // Any modelClass gets a BiteViewModel; a request for another type fails only where the result
    // is cast.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BiteViewModel(exposures, api, beneficiaryId) as T
}
