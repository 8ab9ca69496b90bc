// Stand-in for the Citizen API server (https://app.example, every /v1 path ApiClient calls): in-process on 127.0.0.1, state in memory.
package network.imm.citizen.stubs

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/**
 * A plain stand-in for the Citizen API server, on okhttp's mockwebserver, bound to 127.0.0.1 on a
 * free port. All state is in memory and every answer is computed from what was sent; the JSON
 * shapes are those of `network.imm.citizen.data.api`. Errors are `{code, message, retryable, field}`.
 *
 * Use: `val server = StubCitizenServer().start()`, point the app at [url] (system property
 * `vaxwin.baseUrl`), [shutdown] at the end.
 *
 * Paths:
 *  - `POST /v1/auth/otp/request` {phone, purpose}: a fresh 6-digit code (printed to stdout and
 *    readable with [lastOtp]); challenge valid [OTP_TTL_SECONDS], resend after [OTP_RESEND_SECONDS].
 *    A new request supersedes the phone's older challenges (they then answer AUTH_OTP_EXPIRED).
 *  - `POST /v1/auth/otp/verify`: wrong code → 400 AUTH_OTP_INVALID (field "code"); expired or
 *    superseded → 410 AUTH_OTP_EXPIRED; else a Session: new token pair, the phone's beneficiary
 *    (the holder, created as "Account holder" on the phone's first enrolment or seeding), a device id
 *    derived from the public key, `consent_required` while the holder has no consent on record.
 *  - `POST /v1/auth/refresh`: rotates the pair (old access token dies); an unknown or already used
 *    refresh token → 401 AUTH_REFRESH_REUSED and the whole device session is revoked. Counted in
 *    [refreshCalls].
 *  - every other path needs `Authorization: Bearer <live access token>`: absent → 401 AUTH_REQUIRED,
 *    unknown/expired → 401 AUTH_SESSION_EXPIRED. `POST /v1/auth/logout` revokes the pair.
 *  - `POST /v1/consents/processing`: the beneficiary must be in the caller's household, notice
 *    version [NOTICE_VERSION] (else 409 NOTICE_VERSION_STALE), purposes known and holding
 *    CORE_SERVICE (else 422 CONSENT_REQUIRED). `POST /v1/consents/processing/{id}/withdraw` records
 *    the purposes asked for (see [withdrawnPurposes]) and removes them from the consent, except
 *    CORE_SERVICE and PUBLIC_HEALTH_REPORTING, which stay; those of the two that the consent holds are
 *    answered as retained (what continues), under LEGAL_OBLIGATION / PUBLIC_HEALTH with an
 *    explanation; withdrawing REMINDERS while a course has doses left answers a `safety_task_id`.
 *  - `GET /v1/me/household`: the holder first, then added members, each with open courses and
 *    `next_action` (DOSE_OVERDUE / DOSE_DUE for the earliest dose not given, ASSESSMENT_NEEDED for an
 *    exposure without a course, else NONE), worked out against today's IST date (from the system
 *    clock, as are all times here).
 *  - `POST /v1/beneficiaries`: full_name and relationship required, date_of_birth not in the future
 *    (422 VALIDATION_FAILED with the field); the same name and birth date already in the household
 *    → 409 CONFLICT.
 *  - `POST /v1/courses`: the one rabies PEP schedule, RABIES_PEP_ESSEN_5 (days 0,3,7,14,28),
 *    anchored on `self_report.first_dose_confirmed_on` (dose 1 given that day), else on today.
 *    `GET /v1/courses/{id}`: course, projection with dose states (SCHEDULED / IN_WINDOW / DUE_TODAY /
 *    OVERDUE / ADMINISTERED) and `as_of` — today, or earlier after [makeStale]; [makeProvisional]
 *    flags course and projection.
 *  - `POST /v1/doses`: marks the dose (scheduled_dose_id, else the next one) given on the IST date of
 *    administered_at; the same event_id again answers the same with `replayed: true`; a dose already
 *    given by another event → 409 DUPLICATE_ADMINISTRATION; an earlier dose not given → 409
 *    DOSE_INTERVAL_VIOLATION; all given → 409 COURSE_CLOSED. `provenance_tier` is 1 when source_system
 *    is CITIZEN_APP or absent, else 2.
 *  - `POST /v1/exposures`: category from the wound (bleeding, mucosal site or bat → CATEGORY_III,
 *    any site → CATEGORY_II, none → CATEGORY_I), guidance steps, and the 3 nearest of [FACILITIES]
 *    from the report's location (or the home district's centre when it has none), with distances.
 *  - `POST /v1/share/tokens`: token id, signed payload, expires_at (90 s, or preauthorise_minutes
 *    when given), rotate_in_seconds [ROTATE_SECONDS]; needs a consent on record (403
 *    CONSENT_REQUIRED). See [mintedTokens].
 *  - `GET /v1/me/access-log[?cursor=]`: the accesses recorded with [recordAccess] for the household,
 *    newest first, [PAGE_SIZE] a page, `accesses`, `next_cursor`, `has_more`.
 *  - `POST /v1/sync/events`: CREATE_BENEFICIARY ({op_id, beneficiary, consent}), CREATE_EXPOSURE,
 *    CREATE_COURSE, RECORD_DOSE (payloads as the direct calls' bodies): new ids → `accepted`, ids seen
 *    before (or a dose event already recorded) → `duplicates`, an event the server's state refuses
 *    (e.g. a member of the same name and birth date already in the household) → `conflicts` with a
 *    task id, the error code as reason and its message as detail.
 *  - A repeated Idempotency-Key on the same path answers as the first time (401s and 5xx excepted).
 *
 * Test controls: [reachable] = false drops every connection (the app sees an IOException);
 * [expireAccessTokens], [revokeSessions], [rejectNext], [dropNext], [holdNext] (exact path);
 * seeding and inspection helpers below. Thread-safe: requests are handled one at a time.
 */
class StubCitizenServer {
    /** A share token as minted, for tests to inspect: its scope and pre-authorisation. */
    data class MintedToken(
        val scope: List<String>,
        val preauthoriseMinutes: Int?,
    )

    private val web = MockWebServer()
    private val lock = Any()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }
    private val json = Json { ignoreUnknownKeys = true }

    /** False → every connection is dropped before an answer, so each call fails with an IOException. */
    @Volatile
    var reachable: Boolean = true

    /** Base URL, no trailing slash, e.g. `http://127.0.0.1:41234`. Valid after [start]. */
    val url: String get() = "http://127.0.0.1:${web.port}"

    /** Calls to `/v1/auth/refresh`, answered or refused. */
    var refreshCalls: Int = 0
        private set

    // ---------- state ----------

    private class Account(val phone: String, val householdId: String) {
        val memberIds = mutableListOf<String>()
    }

    private class Challenge(val id: String, val phone: String, val code: String, val expiresAtMs: Long) {
        var used = false
    }

    private class SessionRec(val account: Account, val deviceId: String?, val access: String, val refresh: String) {
        var accessLive = true
        var refreshUsed = false
    }

    private class Member(
        val id: String,
        val account: Account,
        var fullName: String,
        val dob: LocalDate?,
        val dobEstimated: Boolean,
        val sex: String?,
        val relationship: String?,
        val language: String?,
        val holder: Boolean,
    )

    private class Consent(val id: String, val beneficiaryId: String, val purposes: MutableList<String>, val grantedAt: String)

    private class Exposure(val id: String, val beneficiaryId: String, val occurredOn: LocalDate, val category: String, val species: String)

    private class Protocol(val id: String, val title: String, val offsets: List<Int>, val route: String, val sites: Int)

    private class Dose(val id: String, val index: Int, val offset: Int) {
        var givenOn: LocalDate? = null
        var eventId: String? = null
    }

    private class Course(
        val id: String,
        val beneficiaryId: String,
        val exposureId: String?,
        val protocol: Protocol,
        val anchor: LocalDate,
        val doses: List<Dose>,
        val selfReported: Boolean,
    ) {
        var provisional = false
        var staleDays = 0
        val completed get() = doses.all { it.givenOn != null }
    }

    private class DoseEvent(val eventId: String, val courseId: String, val tier: Int, val tasks: JsonArray)

    private class Access(val beneficiaryId: String, val at: Instant, val entry: JsonObject)

    private class Facility(val id: String, val name: String, val district: String, val lat: Double, val lng: Double, val hasRig: Boolean, val rigUpdatedHoursAgo: Int?)

    /** An error answer; [reason] is what a sync conflict reports (defaults to [code]). */
    private class Reject(
        val status: Int,
        val code: String,
        override val message: String,
        val field: String? = null,
        val retryable: Boolean = false,
        val reason: String = code,
    ) : Exception(message)

    private val accounts = LinkedHashMap<String, Account>()
    private val challenges = HashMap<String, Challenge>()
    private val lastOtps = HashMap<String, String>()
    private val byAccess = HashMap<String, SessionRec>()
    private val byRefresh = HashMap<String, SessionRec>()
    private val members = LinkedHashMap<String, Member>()
    private val consents = LinkedHashMap<String, Consent>()
    private val exposures = LinkedHashMap<String, Exposure>()
    private val courses = LinkedHashMap<String, Course>()
    private val doseEvents = HashMap<String, DoseEvent>()
    private val syncEvents = HashSet<String>()
    private val accesses = mutableListOf<Access>()
    /** Beneficiary id → token, in minting order. */
    private val tokens = mutableListOf<Pair<String, MintedToken>>()
    private val idempotent = HashMap<String, Pair<Int, String>>()
    private val injected = HashMap<String, ArrayDeque<Reject>>()
    private val dropped = HashSet<String>()
    private val held = HashMap<String, Long>()
    private val callCounts = HashMap<String, Int>()
    private val withdrawals = mutableListOf<String>()

    // ---------- lifecycle and controls ----------

    /** Binds 127.0.0.1 on a free port and starts answering. Returns this. */
    fun start(): StubCitizenServer {
        web.dispatcher = object : Dispatcher() {
            override fun peek(): MockResponse =
                if (reachable) super.peek() else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)

            override fun dispatch(request: RecordedRequest): MockResponse {
                // A kept-alive connection still reads the request; it is then dropped unanswered.
                if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                val path = request.requestUrl?.encodedPath
                return synchronized(lock) {
                    if (dropped.remove(path)) return respond(200, "{}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                    handle(request).apply { held.remove(path)?.let { setHeadersDelay(it, TimeUnit.MILLISECONDS) } }
                }
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() {
        runCatching { web.shutdown() }
    }

    /** The last one-time code made for [phone], or null if none was requested. */
    fun lastOtp(phone: String): String? = synchronized(lock) { lastOtps[phone] }

    /** Every access token expires (→ 401 AUTH_SESSION_EXPIRED); refresh tokens stay usable. */
    fun expireAccessTokens() = synchronized(lock) { byAccess.values.forEach { it.accessLive = false } }

    /** Every session dies: access tokens expire and refresh answers AUTH_REFRESH_REUSED. */
    fun revokeSessions() = synchronized(lock) {
        byAccess.values.forEach { it.accessLive = false; it.refreshUsed = true }
    }

    /**
     * The next call to [path] (exact, without query) is answered with [status] and an ApiError of
     * [code], before any other check. Calls queue up per path.
     */
    fun rejectNext(path: String, status: Int, code: String, retryable: Boolean, field: String? = null) = synchronized(lock) {
        injected.getOrPut(path) { ArrayDeque() }.addLast(Reject(status, code, "$code (injected by the stand-in)", field, retryable))
    }

    /** The next call to [path] is cut off mid-answer, as by a lost connection, before any other check. */
    fun dropNext(path: String) = synchronized(lock) { dropped.add(path) }

    /** The answer to the next call to [path] is held back [ms] milliseconds after the call is handled. */
    fun holdNext(path: String, ms: Long) = synchronized(lock) { held[path] = ms }

    /** How many requests reached [path] (without query) while reachable. */
    fun calls(path: String): Int = synchronized(lock) { callCounts[path] ?: 0 }

    // ---------- seeding and inspection ----------

    /** The beneficiary id of [phone]'s account holder, or null before enrolment or seeding. */
    fun beneficiaryOf(phone: String): String? = synchronized(lock) { accounts[phone]?.memberIds?.first() }

    /**
     * Adds a member (relationship CHILD) to [phone]'s household (creating the account and its holder
     * if needed) with a consent for CORE_SERVICE and REMINDERS. [dateOfBirth] is ISO yyyy-MM-dd.
     * Returns the beneficiary id.
     */
    fun seedMember(phone: String, fullName: String, dateOfBirth: String? = null): String = synchronized(lock) {
        val m = newMember(account(phone), fullName, dateOfBirth?.let(LocalDate::parse), false, null, "CHILD", "en")
        storeConsent(m.id, listOf("CORE_SERVICE", "REMINDERS"))
        m.id
    }

    /**
     * A course (RABIES_PEP_ESSEN_5) for [beneficiaryId] whose first dose was on [firstDoseOn]; the
     * first [dosesGiven] doses are marked given on their due dates. Returns the course id.
     */
    fun seedCourse(
        beneficiaryId: String,
        firstDoseOn: LocalDate,
        dosesGiven: Int = 1,
    ): String = synchronized(lock) {
        require(members.containsKey(beneficiaryId)) { "unknown beneficiary $beneficiaryId" }
        val c = newCourse(beneficiaryId, null, PEP, firstDoseOn, selfReported = false)
        c.doses.take(dosesGiven).forEach { d ->
            d.givenOn = dueDates(c)[d.index]
            d.eventId = "seed:${d.id}"
        }
        c.id
    }

    /** The course's answers are computed as of [days] days before today (`as_of` in the past). */
    fun makeStale(courseId: String, days: Int = 1) = synchronized(lock) { courses.getValue(courseId).staleDays = days }

    /** Flags the course and its projection provisional. */
    fun makeProvisional(courseId: String) = synchronized(lock) {
        courses.getValue(courseId).provisional = true
    }

    /**
     * Adds an access-log entry for [beneficiaryId] (default: a QR scan for treatment, granted), scope
     * IMMUNISATION_RECORD, dated now or, if that is not later, a second after the newest entry.
     */
    fun recordAccess(
        beneficiaryId: String,
        actorLabel: String = "Dr. Anjali Menon",
        facilityName: String? = "General Hospital Thiruvananthapuram",
        purpose: String = "TREATMENT",
        legalBasis: String = "CONSENT",
        via: String = "QR_SCAN",
        outcome: String = "GRANTED",
    ) = synchronized(lock) {
        // Each entry lands at least a second after the newest, so the order is the call order.
        val time = maxOf(Instant.ofEpochMilli(now()), (accesses.maxOfOrNull { it.at } ?: Instant.EPOCH).plusSeconds(1))
        accesses += Access(
            beneficiaryId,
            time,
            buildJsonObject {
                put("at", time.atOffset(IST).truncatedTo(ChronoUnit.MINUTES).toString())
                put("actor_label", actorLabel)
                facilityName?.let { put("facility_name", it) }
                put("purpose", purpose)
                put("legal_basis", legalBasis)
                putJsonArray("scope") { add(JsonPrimitive("IMMUNISATION_RECORD")) }
                put("via", via)
                put("outcome", outcome)
            },
        )
    }

    /** The purposes currently consented for [beneficiaryId] (after withdrawals), or null if none on record. */
    fun consentPurposes(beneficiaryId: String): List<String>? =
        synchronized(lock) { consents.values.lastOrNull { it.beneficiaryId == beneficiaryId }?.purposes?.toList() }

    /** Purposes asked to be withdrawn, for anyone, in order. */
    fun withdrawnPurposes(): List<String> = synchronized(lock) { withdrawals.toList() }

    /** Full names in [phone]'s household, holder first. */
    fun householdNames(phone: String): List<String> =
        synchronized(lock) { accounts[phone]?.memberIds?.map { members.getValue(it).fullName }.orEmpty() }

    /** Doses marked given in the course. */
    fun dosesGiven(courseId: String): Int = synchronized(lock) { courses.getValue(courseId).doses.count { it.givenOn != null } }

    /** Share tokens minted for [beneficiaryId], oldest first. */
    fun mintedTokens(beneficiaryId: String): List<MintedToken> =
        synchronized(lock) { tokens.filter { it.first == beneficiaryId }.map { it.second } }

    // ---------- dispatch ----------

    private fun handle(r: RecordedRequest): MockResponse {
        val method = r.method ?: "GET"
        val httpUrl = r.requestUrl
        val path = httpUrl?.encodedPath ?: r.path.orEmpty().substringBefore('?')
        callCounts[path] = (callCounts[path] ?: 0) + 1
        val body = r.body.readUtf8()
        val (status, text) = try {
            takeInjected(path)?.let { throw it }
            val session = if (path in PUBLIC_PATHS) null else authorise(r.getHeader("Authorization"))
            val key = r.getHeader("Idempotency-Key")?.takeIf { method != "GET" }?.let { "$path|$it" }
            key?.let { idempotent[it] }?.let { return respond(it.first, it.second) }
            val answer = route(method, path, httpUrl?.queryParameter("cursor"), body, session)
            if (key != null && answer.first < 500) idempotent[key] = answer
            answer
        } catch (e: Reject) {
            e.status to errorJson(e)
        } catch (e: IllegalArgumentException) {
            // Malformed JSON or a value of the wrong type.
            422 to errorJson(Reject(422, VALIDATION, e.message ?: "malformed request"))
        }
        return respond(status, text)
    }

    private fun respond(status: Int, text: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(text)

    private fun takeInjected(path: String): Reject? = injected[path]?.removeFirstOrNull()

    private fun errorJson(e: Reject): String = buildJsonObject {
        put("code", e.code)
        put("message", e.message)
        put("retryable", e.retryable)
        e.field?.let { put("field", it) }
    }.toString()

    private fun authorise(header: String?): SessionRec {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw Reject(401, "AUTH_REQUIRED", "no bearer token")
        val s = byAccess[token]
        if (s == null || !s.accessLive) throw Reject(401, "AUTH_SESSION_EXPIRED", "access token expired; refresh it")
        return s
    }

    private fun route(method: String, path: String, cursor: String?, body: String, s: SessionRec?): Pair<Int, String> {
        val seg = path.trim('/').split('/')
        fun b() = parse(body)
        return when {
            method == "POST" && path == "/v1/auth/otp/request" -> 200 to otpRequest(b())
            method == "POST" && path == "/v1/auth/otp/verify" -> 200 to otpVerify(b())
            method == "POST" && path == "/v1/auth/refresh" -> 200 to refresh(b())
            method == "POST" && path == "/v1/auth/logout" -> {
                s!!.accessLive = false
                s.refreshUsed = true
                200 to "{}"
            }
            method == "POST" && path == "/v1/consents/processing" -> 201 to recordConsent(s!!.account, b())
            method == "POST" && seg.size == 5 && path.startsWith("/v1/consents/processing/") && seg[4] == "withdraw" ->
                200 to withdraw(s!!.account, seg[3], b())
            method == "GET" && path == "/v1/me/household" -> 200 to household(s!!.account)
            method == "POST" && path == "/v1/beneficiaries" -> 201 to beneficiaryJson(addMember(s!!.account, b())).toString()
            method == "POST" && path == "/v1/courses" -> 201 to courseJson(createCourse(s!!.account, b())).toString()
            method == "GET" && seg.size == 3 && path.startsWith("/v1/courses/") -> {
                val c = courses[seg[2]]?.takeIf { it.beneficiaryId in s!!.account.memberIds }
                    ?: throw Reject(404, "NOT_FOUND", "no course ${seg[2]} in this household")
                200 to courseJson(c).toString()
            }
            method == "POST" && path == "/v1/doses" -> recordDose(s!!.account, b()).let { (replayed, out) -> (if (replayed) 200 else 201) to out.toString() }
            method == "POST" && path == "/v1/exposures" -> 201 to exposureResponse(s!!.account, b())
            method == "POST" && path == "/v1/share/tokens" -> 201 to mintToken(s!!.account, b())
            method == "GET" && path == "/v1/me/access-log" -> 200 to accessLog(s!!.account, cursor)
            method == "POST" && path == "/v1/sync/events" -> 200 to sync(s!!.account, b())
            else -> throw Reject(404, "NOT_FOUND", "no route $method $path")
        }
    }

    // ---------- auth ----------

    private fun otpRequest(b: JsonObject): String {
        val phone = b.req("phone")
        if (!PHONE.matches(phone)) throw Reject(422, VALIDATION, "phone must be E.164, e.g. +919876543210", "phone")
        b.req("purpose")
        // A new code supersedes the phone's earlier ones.
        challenges.values.filter { it.phone == phone }.forEach { it.used = true }
        val code = "%06d".format(random.nextInt(1_000_000))
        val ch = Challenge(newId("otp"), phone, code, now() + OTP_TTL_SECONDS * 1000L)
        challenges[ch.id] = ch
        lastOtps[phone] = code
        println("StubCitizenServer: one-time code for $phone is $code")
        return buildJsonObject {
            put("challenge_id", ch.id)
            put("expires_in_seconds", OTP_TTL_SECONDS)
            put("retry_after_seconds", OTP_RESEND_SECONDS)
        }.toString()
    }

    private fun otpVerify(b: JsonObject): String {
        val ch = challenges[b.req("challenge_id")]
            ?: throw Reject(400, "AUTH_OTP_INVALID", "unknown challenge", "challenge_id")
        if (ch.used || now() > ch.expiresAtMs) throw Reject(410, "AUTH_OTP_EXPIRED", "this code has expired; request a new one", "code")
        if (b.str("code") != ch.code) throw Reject(400, "AUTH_OTP_INVALID", "the code does not match", "code")
        ch.used = true
        val account = account(ch.phone)
        val deviceId = b.obj("device")?.let { d ->
            val key = d.req("public_key", "device.public_key")
            val raw = runCatching { Base64.getDecoder().decode(key) }.getOrNull()
                ?: throw Reject(422, VALIDATION, "public_key must be base64", "device.public_key")
            "dev_" + sha256Hex(raw).take(16)
        }
        return sessionJson(issue(account, deviceId))
    }

    private fun refresh(b: JsonObject): String {
        refreshCalls++
        val s = b.str("refresh_token")?.let { byRefresh[it] }
        if (s == null || s.refreshUsed) {
            // Reuse of a spent token revokes the device's whole session family.
            s?.let { spent -> byAccess.values.filter { it.account === spent.account && it.deviceId == spent.deviceId }.forEach { it.accessLive = false; it.refreshUsed = true } }
            throw Reject(401, "AUTH_REFRESH_REUSED", "refresh token unknown or already used; enrol again")
        }
        s.refreshUsed = true
        s.accessLive = false
        return sessionJson(issue(s.account, s.deviceId))
    }

    private fun issue(account: Account, deviceId: String?): SessionRec {
        val s = SessionRec(account, deviceId, "at_" + token(), "rt_" + token())
        byAccess[s.access] = s
        byRefresh[s.refresh] = s
        return s
    }

    private fun sessionJson(s: SessionRec): String {
        val holder = s.account.memberIds.first()
        return buildJsonObject {
            put("access_token", s.access)
            put("refresh_token", s.refresh)
            put("expires_in_seconds", 900)
            put("beneficiary_id", holder)
            s.deviceId?.let { put("device_id", it) }
            put("notice_version", NOTICE_VERSION)
            put("consent_required", consents.values.none { it.beneficiaryId == holder })
        }.toString()
    }

    // ---------- consents ----------

    private fun recordConsent(account: Account, b: JsonObject): String {
        val bid = b.req("beneficiary_id")
        memberOf(account, bid, "beneficiary_id")
        val notice = b.req("notice_version")
        if (notice != NOTICE_VERSION) throw Reject(409, "NOTICE_VERSION_STALE", "current notice is $NOTICE_VERSION", "notice_version")
        b.req("language")
        val purposes = checkPurposes(b.strings("purposes"))
        if ("CORE_SERVICE" !in purposes) throw Reject(422, "CONSENT_REQUIRED", "CORE_SERVICE is required", "purposes")
        val c = storeConsent(bid, purposes)
        return buildJsonObject {
            put("consent_id", c.id)
            put("granted_at", c.grantedAt)
        }.toString()
    }

    private fun checkPurposes(purposes: List<String>?): List<String> {
        if (purposes.isNullOrEmpty()) throw Reject(422, VALIDATION, "purposes must not be empty", "purposes")
        purposes.firstOrNull { it !in KNOWN_PURPOSES }?.let { throw Reject(422, VALIDATION, "unknown purpose $it", "purposes") }
        return purposes.distinct()
    }

    private fun storeConsent(bid: String, purposes: List<String>): Consent {
        val c = Consent(newId("cons"), bid, purposes.toMutableList(), nowIso())
        consents[c.id] = c
        return c
    }

    private fun withdraw(account: Account, consentId: String, b: JsonObject): String {
        val c = consents[consentId]?.takeIf { it.beneficiaryId in account.memberIds }
            ?: throw Reject(404, "NOT_FOUND", "no consent $consentId")
        val purposes = checkPurposes(b.strings("purposes"))
        withdrawals += purposes
        c.purposes.removeAll(purposes.filter { it !in RETAINED })
        // What continues: the purposes the consent still holds that the law keeps.
        val retained = c.purposes.filter { it in RETAINED }
        val safetyTask = if ("REMINDERS" in purposes &&
            courses.values.any { it.beneficiaryId == c.beneficiaryId && !it.completed }
        ) newId("task") else null
        return buildJsonObject {
            put("withdrawn_at", nowIso())
            put("retained_purposes", buildJsonArray {
                retained.forEach { purpose ->
                    val basis = RETAINED.getValue(purpose)
                    add(buildJsonObject {
                        put("purpose", purpose)
                        put("legal_basis", basis.first)
                        put("explanation", basis.second)
                    })
                }
            })
            safetyTask?.let { put("safety_task_id", it) }
        }.toString()
    }

    // ---------- household ----------

    private fun account(phone: String): Account = accounts.getOrPut(phone) {
        val a = Account(phone, newId("hh"))
        newMember(a, "Account holder", null, false, null, "SELF", "en", holder = true)
        a
    }

    private fun newMember(
        a: Account, name: String, dob: LocalDate?, estimated: Boolean, sex: String?, relationship: String?, language: String?,
        holder: Boolean = false,
    ): Member {
        val m = Member(newId("ben"), a, name, dob, estimated, sex, relationship, language, holder)
        members[m.id] = m
        a.memberIds += m.id
        return m
    }

    private fun memberOf(account: Account, bid: String, field: String): Member =
        members[bid]?.takeIf { it.account === account }
            ?: throw Reject(404, "NOT_FOUND", "no beneficiary $bid in this household", field)

    private fun addMember(account: Account, b: JsonObject): Member {
        val name = b.str("full_name")?.trim().orEmpty()
        if (name.isEmpty()) throw Reject(422, VALIDATION, "full_name is required", "full_name")
        val relationship = b.req("relationship")
        val dob = b.str("date_of_birth")?.let { parseDate(it, "date_of_birth") }
        if (dob != null && dob.isAfter(today())) throw Reject(422, VALIDATION, "date_of_birth is in the future", "date_of_birth")
        val twin = account.memberIds.map { members.getValue(it) }.firstOrNull { it.fullName.equals(name, ignoreCase = true) && it.dob == dob }
        if (twin != null) {
            throw Reject(409, "CONFLICT", "$name${dob?.let { ", born $it," } ?: ""} is already in this household", "full_name", reason = "DUPLICATE_MEMBER")
        }
        return newMember(account, name, dob, b.bool("dob_is_estimated") == true, b.str("sex"), relationship, b.str("language"))
    }

    private fun beneficiaryJson(m: Member) = buildJsonObject {
        put("beneficiary_id", m.id)
        put("pseudonym", "VW-" + sha256Hex(m.id.toByteArray()).take(8).uppercase().chunked(4).joinToString("-"))
        put("full_name", m.fullName)
        m.dob?.let { put("date_of_birth", it.toString()) }
        put("dob_is_estimated", m.dobEstimated)
        m.sex?.let { put("sex", it) }
        put("language", m.language ?: "en")
        put("identity_level", if (m.holder) 1 else 0)
        put("household_id", m.account.householdId)
        m.relationship?.let { put("relationship", it) }
    }

    private fun household(account: Account): String {
        val today = today()
        return buildJsonObject {
            put("members", buildJsonArray {
                account.memberIds.map { members.getValue(it) }.forEach { m ->
                    val open = courses.values.filter { it.beneficiaryId == m.id && !it.completed }
                    add(buildJsonObject {
                        put("beneficiary", beneficiaryJson(m))
                        put("next_action", nextAction(m, open, today))
                        put("open_courses", buildJsonArray { open.forEach { add(cardJson(it)) } })
                    })
                }
            })
        }.toString()
    }

    private fun nextAction(m: Member, open: List<Course>, today: LocalDate): JsonObject {
        val next = open.mapNotNull { c ->
            val dues = dueDates(c)
            c.doses.firstOrNull { it.givenOn == null }?.let { d -> Triple(c, d, dues[d.index]) }
        }.minByOrNull { it.third }
        if (next != null) {
            val (c, d, due) = next
            val overdue = doseState(d, due, today) == "OVERDUE"
            return buildJsonObject {
                put("kind", if (overdue) "DOSE_OVERDUE" else "DOSE_DUE")
                put("course_id", c.id)
                put("dose_id", d.id)
                put("due_on", due.toString())
                put("criticality", "CRITICAL")
                put("message_key", if (overdue) "next_dose_overdue" else "next_dose_due")
            }
        }
        val unassessed = exposures.values.any { e -> e.beneficiaryId == m.id && e.category != "CATEGORY_I" && courses.values.none { it.exposureId == e.id } }
        return buildJsonObject {
            put("kind", if (unassessed) "ASSESSMENT_NEEDED" else "NONE")
            put("message_key", if (unassessed) "next_assessment_needed" else "")
        }
    }

    // ---------- courses and doses ----------

    private fun newCourse(bid: String, exposureId: String?, p: Protocol, anchor: LocalDate, selfReported: Boolean): Course {
        val id = newId("crs")
        val c = Course(id, bid, exposureId, p, anchor, p.offsets.mapIndexed { i, off -> Dose("$id-d${i + 1}", i, off) }, selfReported)
        courses[id] = c
        return c
    }

    private fun createCourse(account: Account, b: JsonObject): Course {
        val bid = b.req("beneficiary_id")
        memberOf(account, bid, "beneficiary_id")
        val exposureId = b.str("exposure_id")?.also { id ->
            exposures[id]?.takeIf { it.beneficiaryId == bid } ?: throw Reject(404, "NOT_FOUND", "no exposure $id for this beneficiary", "exposure_id")
            if (courses.values.any { it.exposureId == id && !it.completed }) {
                throw Reject(409, "CONFLICT", "a course for exposure $id is already open", "exposure_id", reason = "COURSE_EXISTS")
            }
        }
        val selfReport = b.obj("self_report")
        val reported = selfReport?.let { parseDate(it.req("first_dose_confirmed_on", "self_report.first_dose_confirmed_on"), "self_report.first_dose_confirmed_on") }
        if (reported != null && reported.isAfter(today())) {
            throw Reject(422, VALIDATION, "the first dose cannot be in the future", "self_report.first_dose_confirmed_on")
        }
        val c = newCourse(bid, exposureId, PEP, reported ?: today(), selfReported = reported != null)
        if (reported != null) {
            c.doses[0].givenOn = reported
            c.doses[0].eventId = "self-report:${c.id}"
        }
        return c
    }

    /** Due dates: nominal (anchor + offset), pushed later when the previous dose was given late. */
    private fun dueDates(c: Course): List<LocalDate> {
        val out = ArrayList<LocalDate>()
        c.doses.forEach { d ->
            val nominal = c.anchor.plusDays(d.offset.toLong())
            val due = if (d.index == 0) nominal else {
                val prev = c.doses[d.index - 1]
                val fromPrev = (prev.givenOn ?: out[d.index - 1]).plusDays((d.offset - prev.offset).toLong())
                maxOf(nominal, fromPrev)
            }
            out += due
        }
        return out
    }

    private fun windowStart(d: Dose, due: LocalDate): LocalDate = if (d.index == 0) due else due.minusDays(1)
    private fun windowEnd(d: Dose, due: LocalDate): LocalDate = if (d.index == 0) due else due.plusDays(2)

    private fun doseState(d: Dose, due: LocalDate, on: LocalDate): String = when {
        d.givenOn != null -> "ADMINISTERED"
        on.isBefore(windowStart(d, due)) -> "SCHEDULED"
        on == due -> "DUE_TODAY"
        !on.isAfter(windowEnd(d, due)) -> "IN_WINDOW"
        else -> "OVERDUE"
    }

    private fun asOf(c: Course): LocalDate = today().minusDays(c.staleDays.toLong())

    private fun cardJson(c: Course) = buildJsonObject {
        put("course_id", c.id)
        put("protocol_id", c.protocol.id)
        put("protocol_version", 1)
        put("title", c.protocol.title)
        put("state", if (c.completed) "COMPLETED" else "ACTIVE")
        put("criticality", "CRITICAL")
        put("provisional", c.provisional)
        put("course_anchor", c.anchor.toString())
        put("doses_given", c.doses.count { it.givenOn != null })
        put("doses_total", c.doses.size)
    }

    private fun projectionJson(c: Course): JsonObject {
        val asOf = asOf(c)
        val dues = dueDates(c)
        val states = c.doses.map { doseState(it, dues[it.index], asOf) }
        val exposure = c.exposureId?.let { exposures[it] }
        return buildJsonObject {
            put("doses", buildJsonArray {
                c.doses.forEach { d ->
                    val due = dues[d.index]
                    val nominal = c.anchor.plusDays(d.offset.toLong())
                    add(buildJsonObject {
                        put("dose_id", d.id)
                        put("label", "Dose ${d.index + 1} · day ${d.offset}")
                        put("due", due.toString())
                        put("nominal_due", nominal.toString())
                        put("window_start", windowStart(d, due).toString())
                        put("window_end", windowEnd(d, due).toString())
                        put("state", states[d.index])
                        put("route", c.protocol.route)
                        put("sites", c.protocol.sites)
                        d.givenOn?.let { put("administered_at", it.toString()) }
                        d.eventId?.let { put("administered_event_id", it) }
                        put("window_exceeded_by_interval", due.isAfter(nominal))
                    })
                }
            })
            put("requirements", buildJsonArray {
                add(buildJsonObject {
                    put("id", "${c.id}-series")
                    put("kind", "VACCINE_SERIES")
                    put("state", if (c.completed) "FULFILLED" else "OUTSTANDING")
                })
                if (exposure?.category == "CATEGORY_III") {
                    val dueBy = c.anchor.plusDays(7)
                    add(buildJsonObject {
                        put("id", "${c.id}-rig")
                        put("kind", "RIG")
                        put("state", if (asOf.isAfter(dueBy)) "OUT_OF_WINDOW" else "OUTSTANDING")
                        put("administration", "INFILTRATION")
                        put("due_by", dueBy.toString())
                        put("reason", "CATEGORY_III_EXPOSURE")
                    })
                }
            })
            put("warnings", buildJsonArray {
                c.doses.filter { states[it.index] == "OVERDUE" }.forEach { d ->
                    add(buildJsonObject {
                        put("id", "overdue:${d.id}")
                        put("severity", "HIGH")
                        put("message_key", "dose_overdue")
                        put("source", "schedule")
                    })
                }
                if (c.provisional || c.selfReported) {
                    add(buildJsonObject {
                        put("id", "provisional:${c.id}")
                        put("severity", if (c.provisional) "MEDIUM" else "LOW")
                        put("message_key", if (c.provisional) "course_provisional" else "first_dose_self_reported")
                        put("source", "anchor")
                    })
                }
            })
            putJsonArray("unmatched_events") {}
            put("provisional", c.provisional)
            put("provenance", buildJsonObject {
                put("protocol_id", c.protocol.id)
                put("protocol_version", 1)
                put("engine_version", "stub-1")
                put("attr_schema", "rabies-pep/1")
                put("calendar_tz", "Asia/Kolkata")
                put("inputs_hash", sha256Hex((listOf(c.anchor.toString()) + c.doses.map { it.givenOn?.toString().orEmpty() }).joinToString("|").toByteArray()))
                put("rules_fired", buildJsonArray {
                    add(JsonPrimitive("SCHEDULE_${c.protocol.id}"))
                    if (c.selfReported) add(JsonPrimitive("ANCHOR_SELF_REPORT"))
                    if (c.doses.any { dues[it.index].isAfter(c.anchor.plusDays(it.offset.toLong())) }) add(JsonPrimitive("INTERVAL_SHIFT"))
                })
                put("computed_as_of", asOf.toString())
            })
        }
    }

    private fun courseJson(c: Course) = buildJsonObject {
        put("course", cardJson(c))
        put("projection", projectionJson(c))
        c.exposureId?.let { exposures[it] }?.let { e ->
            put("exposure", buildJsonObject {
                put("exposure_id", e.id)
                put("occurred_on", e.occurredOn.toString())
                put("category", e.category)
                put("species", e.species)
            })
        }
        put("as_of", asOf(c).toString())
    }

    /** Returns (replayed, response). */
    private fun recordDose(account: Account, b: JsonObject): Pair<Boolean, JsonObject> {
        doseEvents[b.req("event_id")]?.let { ev -> return true to doseResponse(ev, replayed = true) }
        return false to doseResponse(applyDose(account, b), replayed = false)
    }

    private fun applyDose(account: Account, b: JsonObject): DoseEvent {
        val eventId = b.req("event_id")
        val bid = b.req("beneficiary_id")
        memberOf(account, bid, "beneficiary_id")
        b.req("vaccine_code")
        val course = b.str("course_id")?.let { id ->
            courses[id]?.takeIf { it.beneficiaryId == bid } ?: throw Reject(404, "NOT_FOUND", "no course $id for this beneficiary", "course_id")
        } ?: courses.values.lastOrNull { it.beneficiaryId == bid && !it.completed }
            ?: throw Reject(404, "NOT_FOUND", "no open course for this beneficiary", "course_id")
        if (course.completed) throw Reject(409, "COURSE_CLOSED", "every dose of this course is given", "course_id")
        val dose = b.str("scheduled_dose_id")?.let { id ->
            course.doses.firstOrNull { it.id == id } ?: throw Reject(404, "NOT_FOUND", "no dose $id in this course", "scheduled_dose_id")
        } ?: course.doses.first { it.givenOn == null }
        if (dose.givenOn != null) throw Reject(409, "DUPLICATE_ADMINISTRATION", "${dose.id} was already given on ${dose.givenOn}", "scheduled_dose_id")
        val on = civilDate(b.req("administered_at"), "administered_at")
        if (on.isAfter(today())) throw Reject(422, VALIDATION, "administered_at is in the future", "administered_at")
        val prev = course.doses.getOrNull(dose.index - 1)
        if (prev != null && prev.givenOn == null) throw Reject(409, "DOSE_INTERVAL_VIOLATION", "${prev.id} has not been given yet", "scheduled_dose_id")
        if (prev?.givenOn != null && !on.isAfter(prev.givenOn)) {
            throw Reject(409, "DOSE_INTERVAL_VIOLATION", "a dose must follow ${prev.id} (${prev.givenOn})", "administered_at")
        }
        val due = dueDates(course)[dose.index]
        val late = on.isAfter(windowEnd(dose, due))
        dose.givenOn = on
        dose.eventId = eventId
        val tier = if ((b.str("source_system") ?: "CITIZEN_APP") == "CITIZEN_APP") 1 else 2
        val tasks = buildJsonArray {
            if (late) {
                add(buildJsonObject {
                    put("task_id", newId("task"))
                    put("kind", "LATE_DOSE_REVIEW")
                    put("severity", "MEDIUM")
                    put("title", "Dose ${dose.index + 1} was given after its window ($due)")
                    put("created_at", nowIso())
                })
            }
        }
        return DoseEvent(eventId, course.id, tier, tasks).also { doseEvents[eventId] = it }
    }

    private fun doseResponse(ev: DoseEvent, replayed: Boolean) = buildJsonObject {
        put("event_id", ev.eventId)
        put("provenance_tier", ev.tier)
        put("replayed", replayed)
        put("projection", projectionJson(courses.getValue(ev.courseId)))
        put("tasks", ev.tasks)
    }

    // ---------- exposures ----------

    private fun createExposure(account: Account, b: JsonObject): Exposure {
        val bid = b.req("beneficiary_id")
        memberOf(account, bid, "beneficiary_id")
        val occurred = civilDate(b.req("occurred_at"), "occurred_at")
        if (occurred.isAfter(today())) throw Reject(422, VALIDATION, "occurred_at is in the future", "occurred_at")
        val animal = b.obj("animal") ?: throw Reject(422, VALIDATION, "animal is required", "animal")
        val species = animal.req("species", "animal.species")
        animal.req("ownership", "animal.ownership")
        val wound = b.obj("wound") ?: throw Reject(422, VALIDATION, "wound is required", "wound")
        val sites = wound.strings("sites") ?: throw Reject(422, VALIDATION, "wound.sites is required", "wound.sites")
        val mucosal = wound.bool("mucosal") == true || sites.any { it.startsWith("MUCOSA") }
        val category = when {
            wound.bool("bleeding") == true || mucosal || species == "BAT" -> "CATEGORY_III"
            sites.isNotEmpty() -> "CATEGORY_II"
            else -> "CATEGORY_I"
        }
        return Exposure(newId("exp"), bid, occurred, category, species).also { exposures[it.id] = it }
    }

    private fun exposureResponse(account: Account, b: JsonObject): String {
        val e = createExposure(account, b)
        val observable = b.obj("animal")?.bool("available_for_observation") == true && e.species in setOf("DOG", "CAT")
        val steps = buildList {
            add("first_aid_wash_15_min" to "WHO")
            add("first_aid_antiseptic" to "WHO")
            when (e.category) {
                "CATEGORY_III" -> { add("first_aid_do_not_suture" to "NRCP"); add("seek_vaccine_and_rig_today" to "NRCP") }
                "CATEGORY_II" -> add("seek_vaccine_today" to "NRCP")
                else -> add("no_pep_needed" to "WHO")
            }
            if (observable) add("observe_animal_10_days" to "NRCP")
        }
        val loc = b.obj("location")
        val lat = loc?.num("lat") ?: HOME_LAT
        val lng = loc?.num("lng") ?: HOME_LNG
        val nearest = FACILITIES.map { it to distanceKm(lat, lng, it.lat, it.lng) }.sortedBy { it.second }.take(3)
        return buildJsonObject {
            put("exposure_id", e.id)
            put("category", e.category)
            put("immediate_guidance", buildJsonArray {
                steps.forEachIndexed { i, (key, source) ->
                    add(buildJsonObject {
                        put("message_key", key)
                        put("source", source)
                        put("order", i + 1)
                    })
                }
            })
            put("nearest_facilities", buildJsonArray {
                nearest.forEach { (f, km) ->
                    add(buildJsonObject {
                        put("facility_id", f.id)
                        put("name", f.name)
                        put("district", f.district)
                        put("has_rig", f.hasRig)
                        f.rigUpdatedHoursAgo?.let { put("rig_updated_at", Instant.ofEpochMilli(now()).minusSeconds(it * 3600L).atOffset(IST).truncatedTo(ChronoUnit.MINUTES).toString()) }
                        put("distance_km", (km * 10).roundToInt() / 10.0)
                    })
                }
            })
        }.toString()
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    // ---------- share tokens and access log ----------

    private fun mintToken(account: Account, b: JsonObject): String {
        val bid = b.req("beneficiary_id")
        val m = memberOf(account, bid, "beneficiary_id")
        val scope = b.strings("scope")?.takeIf { it.isNotEmpty() } ?: throw Reject(422, VALIDATION, "scope must not be empty", "scope")
        val purpose = b.req("purpose")
        val pre = b.int("preauthorise_minutes")
        if (pre != null && pre !in 0..1440) throw Reject(422, VALIDATION, "preauthorise_minutes must be 0..1440", "preauthorise_minutes")
        if (consents.values.none { it.beneficiaryId == bid }) throw Reject(403, "CONSENT_REQUIRED", "no consent on record for ${m.fullName}", "beneficiary_id")
        val tokenId = newId("shr")
        val validSeconds = if (pre != null && pre > 0) pre * 60L else 90L
        val expiresAt = Instant.ofEpochMilli(now()).plusSeconds(validSeconds).truncatedTo(ChronoUnit.SECONDS)
        val claims = buildJsonObject {
            put("tid", tokenId)
            put("sub", bid)
            putJsonArray("scope") { scope.forEach { add(JsonPrimitive(it)) } }
            put("pur", purpose)
            put("exp", expiresAt.epochSecond)
            pre?.takeIf { it > 0 }?.let { put("pre", it) }
        }.toString().toByteArray()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(claims)
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = "VXW1:" + enc.encodeToString(claims) + "." + enc.encodeToString(mac)
        tokens += bid to MintedToken(scope, pre)
        return buildJsonObject {
            put("token_id", tokenId)
            put("payload", payload)
            put("expires_at", expiresAt.toString())
            put("rotate_in_seconds", ROTATE_SECONDS)
        }.toString()
    }

    private fun accessLog(account: Account, cursor: String?): String {
        val all = accesses.filter { it.beneficiaryId in account.memberIds }.sortedByDescending { it.at }
        val offset = cursor?.let {
            runCatching { String(Base64.getUrlDecoder().decode(it)).removePrefix("after:").toInt() }.getOrNull()
                ?.takeIf { o -> o in 0..all.size }
                ?: throw Reject(400, VALIDATION, "unknown cursor", "cursor")
        } ?: 0
        val page = all.drop(offset).take(PAGE_SIZE)
        val next = offset + page.size
        val more = next < all.size
        return buildJsonObject {
            put("accesses", buildJsonArray { page.forEach { add(it.entry) } })
            if (more) put("next_cursor", Base64.getUrlEncoder().withoutPadding().encodeToString("after:$next".toByteArray()))
            put("has_more", more)
        }.toString()
    }

    // ---------- sync ----------

    private fun sync(account: Account, b: JsonObject): String {
        b.req("device_id")
        val events = b["events"] as? JsonArray ?: throw Reject(422, VALIDATION, "events is required", "events")
        val accepted = mutableListOf<String>()
        val duplicates = mutableListOf<String>()
        val conflicts = buildJsonArray {
            events.forEach { raw ->
                val e = raw as? JsonObject ?: throw Reject(422, VALIDATION, "each event must be an object", "events")
                val id = e.req("event_id", "events.event_id")
                val type = e.req("type", "events.type")
                val payload = e.obj("payload") ?: throw Reject(422, VALIDATION, "payload is required", "events.payload")
                val seen = id in syncEvents || (type == "RECORD_DOSE" && payload.str("event_id")?.let { it in doseEvents } == true)
                if (seen) {
                    duplicates += id
                    return@forEach
                }
                syncEvents += id
                try {
                    applyEvent(account, type, payload)
                    accepted += id
                } catch (r: Reject) {
                    add(buildJsonObject {
                        put("event_id", id)
                        put("reason", r.reason)
                        put("task_id", newId("task"))
                        put("detail", r.message)
                    })
                }
            }
        }
        return buildJsonObject {
            put("accepted", buildJsonArray { accepted.forEach { add(JsonPrimitive(it)) } })
            put("duplicates", buildJsonArray { duplicates.forEach { add(JsonPrimitive(it)) } })
            put("conflicts", conflicts)
        }.toString()
    }

    private fun applyEvent(account: Account, type: String, payload: JsonObject) {
        when (type) {
            "CREATE_BENEFICIARY" -> {
                val ben = payload.obj("beneficiary") ?: throw Reject(422, VALIDATION, "beneficiary is required", "beneficiary")
                val purposes = payload.obj("consent")?.let { checkPurposes(it.strings("purposes")) }
                val m = addMember(account, ben)
                purposes?.let { storeConsent(m.id, it) }
            }
            "CREATE_EXPOSURE" -> createExposure(account, payload)
            "CREATE_COURSE" -> createCourse(account, payload)
            "RECORD_DOSE" -> applyDose(account, payload)
            else -> throw Reject(422, VALIDATION, "unsupported event type $type", "type", reason = "UNSUPPORTED_TYPE")
        }
    }

    // ---------- helpers ----------

    private fun now(): Long = System.currentTimeMillis()

    private fun today(): LocalDate = Instant.ofEpochMilli(now()).atOffset(IST).toLocalDate()

    private fun nowIso(): String = Instant.ofEpochMilli(now()).truncatedTo(ChronoUnit.SECONDS).toString()

    private fun newId(prefix: String) = "${prefix}_" + UUID.randomUUID().toString().replace("-", "").take(20)

    private fun token(): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun parse(body: String): JsonObject =
        if (body.isBlank()) JsonObject(emptyMap())
        else json.parseToJsonElement(body) as? JsonObject ?: throw Reject(422, VALIDATION, "body must be a JSON object")

    private fun parseDate(text: String, field: String): LocalDate =
        runCatching { LocalDate.parse(text) }.getOrNull() ?: throw Reject(422, VALIDATION, "$field must be yyyy-MM-dd", field)

    /** The IST civil date of an ISO date-time (offset, instant or local) or a plain date. */
    private fun civilDate(text: String, field: String): LocalDate =
        runCatching { OffsetDateTime.parse(text).atZoneSameInstant(IST).toLocalDate() }.getOrNull()
            ?: runCatching { Instant.parse(text).atOffset(IST).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(text) }.getOrNull()
            ?: throw Reject(422, VALIDATION, "$field must be an ISO date or date-time", field)

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.req(k: String, field: String = k): String =
        str(k)?.takeIf { it.isNotBlank() } ?: throw Reject(422, VALIDATION, "$field is required", field)
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    private fun JsonObject.strings(k: String): List<String>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    companion object {
        const val NOTICE_VERSION = "2026-07.v1"
        const val OTP_TTL_SECONDS = 300
        const val OTP_RESEND_SECONDS = 30
        const val ROTATE_SECONDS = 60
        const val PAGE_SIZE = 5

        private const val VALIDATION = "VALIDATION_FAILED"
        private val IST: ZoneOffset = ZoneOffset.ofHoursMinutes(5, 30)
        private val PHONE = Regex("""^\+[1-9]\d{7,14}$""")
        private val PUBLIC_PATHS = setOf("/v1/auth/otp/request", "/v1/auth/otp/verify", "/v1/auth/refresh")
        private val KNOWN_PURPOSES = setOf("CORE_SERVICE", "REMINDERS", "PUBLIC_HEALTH_REPORTING", "RESEARCH", "SERVICE_IMPROVEMENT")

        /** Purposes kept through a withdrawal: legal basis and explanation. */
        private val RETAINED = linkedMapOf(
            "CORE_SERVICE" to ("LEGAL_OBLIGATION" to "Your vaccination record is kept because health law requires it; it is used for nothing you withdrew."),
            "PUBLIC_HEALTH_REPORTING" to ("PUBLIC_HEALTH" to "Notifiable exposures and doses are still reported to the public-health programme, as the law requires."),
        )

        /** The one protocol every course follows. */
        private val PEP =
            Protocol("RABIES_PEP_ESSEN_5", "Rabies PEP (Essen, 5 doses)", listOf(0, 3, 7, 14, 28), "IM", 1)

        /** Centre of the home district, used when a report carries no location. */
        private const val HOME_LAT = 8.5074
        private const val HOME_LNG = 76.9558

        private val FACILITIES = listOf(
            Facility("fac_tvm_gh", "General Hospital Thiruvananthapuram", "Thiruvananthapuram", 8.4985, 76.9427, true, 3),
            Facility("fac_tvm_mch", "Government Medical College Hospital", "Thiruvananthapuram", 8.5240, 76.9272, true, 20),
            Facility("fac_tvm_kzk", "Primary Health Centre Kazhakkoottam", "Thiruvananthapuram", 8.5686, 76.8731, false, null),
            Facility("fac_tvm_vzh", "Community Health Centre Vizhinjam", "Thiruvananthapuram", 8.3791, 76.9897, false, 48),
            Facility("fac_tvm_nyk", "Taluk Hospital Neyyattinkara", "Thiruvananthapuram", 8.3989, 77.0856, true, 6),
            Facility("fac_klm_dh", "District Hospital Kollam", "Kollam", 8.8932, 76.6141, true, 12),
        )
    }
}
