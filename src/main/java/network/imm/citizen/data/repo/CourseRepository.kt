package network.imm.citizen.data.repo

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.CourseResponse
import network.imm.citizen.data.api.HouseholdMember
import network.imm.citizen.data.api.RecordDoseRequest
import network.imm.citizen.data.db.CourseCacheEntity
import network.imm.citizen.data.db.VaxWinDb
import network.imm.citizen.data.sync.OpTypes
import network.imm.citizen.data.sync.OperationQueue

/**
 * Offline-first access to courses: cached reads, refreshing from the API, and
 * recording a self-given dose through the [OperationQueue].
 */
class CourseRepository(
    private val db: VaxWinDb,
    private val api: ApiClient,
    private val json: Json,
    private val queue: OperationQueue,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** The cached course with the time it was fetched, or null if it isn't cached. */
    fun course(courseId: String): Flow<CachedCourse?> =
        db.courses().course(courseId).map { it?.parse() }

    /**
     * Rows that no longer decode are dropped, so the list can be shorter than the cached rows.
     */
    fun coursesFor(beneficiaryId: String): Flow<List<CachedCourse>> =
        db.courses().coursesFor(beneficiaryId).map { rows -> rows.mapNotNull { it.parse() } }

    /**
     * Fetch a course and cache it. An [IOException] gives [RefreshOutcome.Offline],
     * an API error gives [RefreshOutcome.Failed].
     */
    suspend fun refreshCourse(courseId: String): RefreshOutcome = try {
        val resp = api.course(courseId)
        // The cache is written only after a successful fetch; on any failure the previous entry
        // stays as it was.
        cache(resp)
        RefreshOutcome.Fresh
    } catch (_: IOException) {
        RefreshOutcome.Offline
    } catch (e: ApiException) {
        RefreshOutcome.Failed(e.error.code)
    }

    /**
     * Record a dose the guardian gave themselves.
     *
     * The op is queued **before** the request is sent, so it stays queued when the
     * request can't get through.
     *
     * [build] builds the request body from the new op id.
     */
    suspend fun recordSelfDose(build: (opId: String) -> RecordDoseRequest): RecordDoseOutcome {
        // build receives the queue's op id, so the id inside the body matches the one passed to
        // recordDose.
        val queued = queue.enqueue(OpTypes.RECORD_DOSE) { opId ->
            json.parseToJsonElement(json.encodeToString(RecordDoseRequest.serializer(), build(opId)))
                as JsonObject
        }
        // The request is decoded back from the queued payload, so what is sent now matches what a
        // later replay of this op would send.
        val request = json.decodeFromString(RecordDoseRequest.serializer(), queued.payloadJson)
        return try {
            val resp = api.recordDose(request, queued.opId)

            // The server has the dose, so the op leaves the queue.
            db.pendingOps().delete(listOf(queued.opId))

            // A new projection means the cached course is out of date; refresh it, ignoring failures.
            resp.projection?.let { refreshQuietly(request.courseId) }

            // A replayed response still counts as success, and the op has already been removed
            // from the queue either way.
            if (resp.replayed) RecordDoseOutcome.AlreadyRecorded(resp) else RecordDoseOutcome.Recorded(resp)
        } catch (_: IOException) {
            // Offline: leave it queued.
            RecordDoseOutcome.Queued(queued.opId)
        } catch (e: ApiException) {
            // Retryable errors leave the op queued and unmarked, the same as being offline.
            if (e.error.retryable) {
                RecordDoseOutcome.Queued(queued.opId)
            } else {
                // The server rejected the op and a retry won't help, so mark it failed.
                db.pendingOps().markFailed(queued.opId, e.error.code)
                RecordDoseOutcome.Rejected(e.error.code, e.error.field)
            }
        }
    }

    /** Refreshes the course if there is one, ignoring any failure. */
    private suspend fun refreshQuietly(courseId: String?) {
        if (courseId == null) return
        // refreshCourse already turns IOException and ApiException into outcomes; this catch
        // covers any other exception.
        try {
            refreshCourse(courseId)
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }

    private suspend fun cache(resp: CourseResponse) {
        // The course answer names no beneficiary: the household member listing it among their open
        // courses owns it; a course no longer open keeps the owner it was cached under.
        val owner = db.household().members().first().firstOrNull { row ->
            runCatching { json.decodeFromString(HouseholdMember.serializer(), row.memberJson) }.getOrNull()
                ?.openCourses.orEmpty().any { it.courseId == resp.course.courseId }
        }?.beneficiaryId ?: db.courses().course(resp.course.courseId).first()?.beneficiaryId
        db.courses().upsert(
            CourseCacheEntity(
                courseId = resp.course.courseId,
                beneficiaryId = owner.orEmpty(),
                responseJson = json.encodeToString(CourseResponse.serializer(), resp),
                asOf = resp.asOf.iso,
                fetchedAtMs = clock(),
            )
        )
    }

    private fun CourseCacheEntity.parse(): CachedCourse? = try {
        CachedCourse(
            response = json.decodeFromString(CourseResponse.serializer(), responseJson),
            fetchedAtMs = fetchedAtMs,
        )
    } catch (_: Exception) {
        null // a cache entry that no longer decodes is skipped
    }
}
