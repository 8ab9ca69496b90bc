package network.imm.citizen.data.repo

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.Beneficiary
import network.imm.citizen.data.api.ConsentPurposes
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.api.ErrorCodes
import network.imm.citizen.data.api.GuardianVerification
import network.imm.citizen.data.api.HouseholdMember
import network.imm.citizen.data.api.ProcessingConsentRequest
import network.imm.citizen.data.db.HouseholdMemberEntity
import network.imm.citizen.data.db.KvEntity
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.data.db.VaxWinDb
import network.imm.citizen.data.sync.OpTypes
import network.imm.citizen.data.sync.OperationQueue
import network.imm.citizen.data.sync.Uuid7

/**
 * Derived household view + the add-member intake. Offline, `addMember`
 * enqueues a CREATE_BENEFICIARY pending op and appends a "pending…" member
 * row at the end.
 */
class HouseholdRepository(
    private val db: VaxWinDb,
    private val api: ApiClient,
    private val json: Json,
    private val queue: OperationQueue,
    private val session: SessionRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // The request and the member that the server created for it when recording its consent failed;
    // a retry of the same request then records the consent alone.
    private var createdWithoutConsent: Pair<CreateBeneficiaryRequest, Beneficiary>? = null

    // Rows whose stored JSON no longer decodes are skipped.
    val members: Flow<List<MemberRow>> =
        db.household().members().map { rows ->
            rows.mapNotNull { row ->
                try {
                    // A row counts as pending whenever it still carries a pendingOpId.
                    MemberRow(json.decodeFromString(HouseholdMember.serializer(), row.memberJson), row.pendingOpId != null)
                } catch (_: Exception) {
                    null
                }
            }
        }

    /**
     * A missing or non-numeric stored value yields null.
     */
    val lastSyncAtMs: Flow<Long?> = db.kv().watch("last_sync_ms").map { it?.toLongOrNull() }
    val pendingOpCount: Flow<Int> = db.pendingOps().pendingCount()
    val openTasks: Flow<List<TaskCardEntity>> = db.tasks().openTasks()

    /** Re-pulls the household from the server and records the sync time. */
    suspend fun refresh(): RefreshOutcome {
        val view = try {
            api.household()
        } catch (_: IOException) {
            // A network failure leaves stored rows untouched.
            return RefreshOutcome.Offline
        } catch (e: ApiException) {
            return RefreshOutcome.Failed(e.error.code)
        }
        // A placeholder row whose op has left the queue (sent, conflicted or failed) gives way to the
        // server's list. Rows are read before the queue, as addMember queues before it inserts.
        val placeholders = db.household().members().first().mapNotNull { it.pendingOpId }
        val queued = db.pendingOps().pendingOrdered().map { it.opId }.toSet()
        placeholders.filter { it !in queued }.forEach { db.household().deletePending(it) }
        // position is the member's index in the server's list, e.g. the third member gets 2.
        db.household().replaceSynced(
            view.members.mapIndexed { idx, m ->
                HouseholdMemberEntity(
                    beneficiaryId = m.beneficiary.beneficiaryId,
                    fullName = m.beneficiary.fullName,
                    memberJson = json.encodeToString(HouseholdMember.serializer(), m),
                    position = idx,
                )
            },
        )
        // A course cached before the household listed it (e.g. just started) is filed under its member.
        view.members.forEach { m ->
            m.openCourses.forEach { card ->
                db.courses().course(card.courseId).first()?.takeIf { it.beneficiaryId != m.beneficiary.beneficiaryId }
                    ?.let { db.courses().upsert(it.copy(beneficiaryId = m.beneficiary.beneficiaryId)) }
            }
        }
        // The sync time is written only after the replace succeeds; Offline or Failed leave it
        // unchanged.
        db.kv().put(KvEntity("last_sync_ms", clock().toString()))
        return RefreshOutcome.Fresh
    }

    /** Resolves a task card locally at the current clock time. */
    suspend fun acknowledgeTask(taskId: String) {
        db.tasks().resolve(taskId, clock())
    }

    /** Add a member. Online: mint uuidv7, POST, record processing
     *  consent, re-derive. Offline: CREATE_BENEFICIARY pending op + "pending…" row. */
    suspend fun addMember(
        req: CreateBeneficiaryRequest,
        language: String,
    ): AddMemberOutcome {
        // Without a signed-in beneficiary id, the member is rejected before any network call and
        // nothing is queued.
        val guardian = session.beneficiaryId() ?: return AddMemberOutcome.Rejected(ErrorCodes.UNAUTHENTICATED, null)
        // A member created by an earlier try of this same request is not created again.
        var created = createdWithoutConsent?.takeIf { it.first == req }?.second
        try {
            // Each API call gets a freshly minted Uuid7.
            val beneficiary = created ?: api.createBeneficiary(req, Uuid7.generate()).also { created = it }
            api.recordProcessingConsent(
                ProcessingConsentRequest(
                    beneficiaryId = beneficiary.beneficiaryId,
                    noticeVersion = NOTICE_VERSION,
                    language = language,
                    purposes = listOf(ConsentPurposes.CORE_SERVICE, ConsentPurposes.REMINDERS),
                    collectedVia = "APP",
                    guardianId = guardian,
                    guardianVerificationMethod = GuardianVerification.SELF_DECLARED,
                ),
                Uuid7.generate(),
            )
            createdWithoutConsent = null
            // The refresh outcome is ignored, so Added is returned even if the re-pull ends
            // Offline or Failed.
            refresh()
            return AddMemberOutcome.Added(beneficiary)
        } catch (e: ApiException) {
            // A server rejection is final and is not queued; only an IOException falls through to
            // offline queueing. A member created before its consent failed is re-pulled, so it shows.
            created?.let { createdWithoutConsent = req to it; refresh() }
            return AddMemberOutcome.Rejected(e.error.code, e.error.field)
        } catch (_: IOException) {
            // fall through to offline queueing, unless the member was created before the consent failed
            created?.let { createdWithoutConsent = req to it; return AddMemberOutcome.Rejected("OFFLINE", null) }
        }
        // The queue supplies opId to the payload builder, so the queued op and the placeholder row
        // below share one id.
        val queued = queue.enqueue(OpTypes.CREATE_BENEFICIARY) { opId ->
            offlinePayload(req, guardian, language, opId)
        }
        // The placeholder id "pending:<opId>" and Int.MAX_VALUE position put it above every index
        // 0..n-1 written by refresh.
        db.household().insertAll(
            listOf(
                HouseholdMemberEntity(
                    beneficiaryId = "pending:${queued.opId}",
                    fullName = req.fullName,
                    memberJson = json.encodeToString(
                        HouseholdMember.serializer(),
                        HouseholdMember(
                            beneficiary = Beneficiary(
                                beneficiaryId = "pending:${queued.opId}",
                                fullName = req.fullName,
                                relationship = req.relationship,
                            ),
                        ),
                    ),
                    position = Int.MAX_VALUE,
                    pendingOpId = queued.opId,
                ),
            ),
        )
        return AddMemberOutcome.Queued
    }

    private fun offlinePayload(
        req: CreateBeneficiaryRequest,
        guardian: String,
        language: String,
        opId: String,
    ): JsonObject = buildJsonObject {
        put("op_id", opId)
        // The request is encoded and re-parsed so it can be embedded as a JsonElement in the op
        // payload.
        put("beneficiary", json.parseToJsonElement(json.encodeToString(CreateBeneficiaryRequest.serializer(), req)))
        put(
            "consent",
            json.parseToJsonElement(
                json.encodeToString(
                    ProcessingConsentRequest.serializer(),
                    ProcessingConsentRequest(
                        beneficiaryId = "",
                        noticeVersion = NOTICE_VERSION,
                        language = language,
                        purposes = listOf(ConsentPurposes.CORE_SERVICE, ConsentPurposes.REMINDERS),
                        collectedVia = "APP",
                        guardianId = guardian,
                        guardianVerificationMethod = GuardianVerification.SELF_DECLARED,
                    ),
                ),
            ),
        )
    }
}
