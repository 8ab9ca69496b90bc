package network.imm.citizen.data.api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import network.imm.citizen.data.sync.Uuid7
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The only component that talks to the Citizen API.
 *
 * The 401 contract:
 *   - AUTH_SESSION_EXPIRED / AUTH_REQUIRED → exchange the refresh token ONCE,
 *     store the rotated pair, retry the failed request ONCE, under a Mutex so
 *     concurrent 401s share a single exchange.
 *   - A refresh answered with a re-enrolment code or a 401 → the device session
 *     is dead: wipe local tokens and signal [onSessionLost].
 *
 * Idempotency-Key: mutating endpoints take a key supplied by the caller.
 */
class ApiClient(
    private val baseUrl: String,
    private val http: OkHttpClient,
    private val json: Json,
    private val tokens: TokenStore,
) {
    /** Invoked with the server's error code when the local session is cleared. */
    var onSessionLost: ((code: String) -> Unit)? = null

    // Bumped on every successful token exchange.
    @Volatile
    private var tokenGeneration = 0

    /**
     * Serializes token exchanges, so concurrent 401s lead to one exchange.
     */
    private val refreshMutex = Mutex()

    // ---------- Auth ----------

    suspend fun requestOtp(req: OtpRequest): OtpChallenge =
        post("/v1/auth/otp/request", OtpRequest.serializer(), req, OtpChallenge.serializer(), auth = false)

    /**
     * With auth = false, no bearer token is sent and a 401 is thrown without a refresh.
     */
    suspend fun verifyOtp(req: OtpVerify): Session =
        post("/v1/auth/otp/verify", OtpVerify.serializer(), req, Session.serializer(), auth = false)

    // ---------- Consents ----------

    suspend fun recordProcessingConsent(
        req: ProcessingConsentRequest,
        idempotencyKey: String,
    ): ProcessingConsentResponse =
        post(
            "/v1/consents/processing",
            ProcessingConsentRequest.serializer(),
            req,
            ProcessingConsentResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    suspend fun withdrawConsent(
        consentId: String,
        req: WithdrawConsentRequest,
        idempotencyKey: String,
    ): WithdrawConsentResponse =
        post(
            "/v1/consents/processing/$consentId/withdraw",
            WithdrawConsentRequest.serializer(),
            req,
            WithdrawConsentResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    // ---------- Household + beneficiaries ----------

    suspend fun household(): HouseholdResponse =
        get("/v1/me/household", HouseholdResponse.serializer())

    /**
     * Add a beneficiary. Mutating → [idempotencyKey] is supplied by the caller.
     */
    suspend fun createBeneficiary(
        req: CreateBeneficiaryRequest,
        idempotencyKey: String,
    ): Beneficiary =
        post(
            "/v1/beneficiaries",
            CreateBeneficiaryRequest.serializer(),
            req,
            Beneficiary.serializer(),
            idempotencyKey = idempotencyKey,
        )

    suspend fun course(courseId: String): CourseResponse =
        get("/v1/courses/$courseId", CourseResponse.serializer())

    suspend fun createCourse(
        req: CreateCourseRequest,
        idempotencyKey: String,
    ): CourseResponse =
        post(
            "/v1/courses",
            CreateCourseRequest.serializer(),
            req,
            CourseResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    // ---------- Doses ----------

    suspend fun recordDose(
        req: RecordDoseRequest,
        idempotencyKey: String,
    ): RecordDoseResponse =
        post(
            "/v1/doses",
            RecordDoseRequest.serializer(),
            req,
            RecordDoseResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    // ---------- Exposures ----------

    /**
     * Log an exposure alert. Mutating → [idempotencyKey] is supplied by the caller.
     */
    suspend fun createExposure(
        req: CreateExposureRequest,
        idempotencyKey: String,
    ): CreateExposureResponse =
        post(
            "/v1/exposures",
            CreateExposureRequest.serializer(),
            req,
            CreateExposureResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    // ---------- Share tokens ----------

    /**
     * Mint a share token. Mutating → [idempotencyKey] is supplied by the caller.
     */
    suspend fun mintShareToken(
        req: MintShareTokenRequest,
        idempotencyKey: String,
    ): MintShareTokenResponse =
        post(
            "/v1/share/tokens",
            MintShareTokenRequest.serializer(),
            req,
            MintShareTokenResponse.serializer(),
            idempotencyKey = idempotencyKey,
        )

    // ---------- Access log ----------

    suspend fun accessLog(cursor: String? = null): AccessLogResponse =
        get(
            if (cursor == null) "/v1/me/access-log" else "/v1/me/access-log?cursor=$cursor",
            AccessLogResponse.serializer(),
        )

    // ---------- Sync ----------

    /**
     * Push the local op log to the server. A fresh Idempotency-Key is
     * generated for each call.
     */
    suspend fun syncEvents(req: SyncRequest): SyncResponse =
        post(
            "/v1/sync/events",
            SyncRequest.serializer(),
            req,
            SyncResponse.serializer(),
            idempotencyKey = Uuid7.generate(),
        )

    /**
     * Authenticated, so an expired session is refreshed once before logout is retried.
     */
    suspend fun logout() {
        // The response body is ignored.
        call("POST", "/v1/auth/logout", body = null, idempotencyKey = null, auth = true)
    }

    // ---------- core plumbing ----------

    private suspend fun <B, R> post(
        path: String,
        bodySerializer: kotlinx.serialization.KSerializer<B>,
        body: B,
        responseSerializer: kotlinx.serialization.KSerializer<R>,
        idempotencyKey: String? = null,
        auth: Boolean = true,
    ): R {
        val encoded = json.encodeToString(bodySerializer, body)
        val text = call("POST", path, encoded, idempotencyKey, auth)
        // A decode failure surfaces as a serialization exception, not an ApiException.
        return json.decodeFromString(responseSerializer, text)
    }

    private suspend fun <R> get(
        path: String,
        responseSerializer: kotlinx.serialization.KSerializer<R>,
        auth: Boolean = true,
    ): R {
        val text = call("GET", path, body = null, idempotencyKey = null, auth = auth)
        return json.decodeFromString(responseSerializer, text)
    }

    /** Performs one request with the single 401-refresh-retry-once rule. */
    private suspend fun call(
        method: String,
        path: String,
        body: String?,
        idempotencyKey: String?,
        auth: Boolean,
    ): String =
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            var retried = false
            while (true) {
                // Capture the generation the token is read at, so refresh()
                // can tell if an exchange already happened on another coroutine.
                val generation = tokenGeneration
                // Re-read on every pass, so the retry after a refresh sends the rotated token.
                val access = if (auth) tokens.accessToken else null
                // A missing access token fails locally, before any request, and never attempts a
                // refresh even if a refresh token is stored.
                if (auth && access == null) {
                    throw ApiException(
                        ApiError(ErrorCodes.UNAUTHENTICATED, "no session on device"),
                        401,
                    )
                }
                val builder = Request.Builder().url(baseUrl + path)
                access?.let { builder.header("Authorization", "Bearer $it") }
                idempotencyKey?.let { builder.header(IDEMPOTENCY_HEADER, it) }
                // A non-GET call with no body sends "{}". Logout, for example, posts "{}".
                when (method) {
                    "GET" -> builder.get()
                    else ->
                        builder.method(
                            method,
                            (body ?: "{}").toRequestBody(JSON_TYPE),
                        )
                }
                // An IOException here reaches the caller directly, with no refresh or retry.
                val response = http.newCall(builder.build()).execute()
                val code = response.code
                // The body is read and closed in one step. An absent body becomes "", which
                // parseError maps to INTERNAL.
                val text = response.use { it.body?.string().orEmpty() }
                if (code in 200..299) return@withContext text

                val error = parseError(text)
                val expiredOrMissing =
                    code == 401 &&
                        (
                            error.code == ErrorCodes.SESSION_EXPIRED ||
                                error.code == ErrorCodes.UNAUTHENTICATED
                        )
                // Unauthenticated calls, 401s with other codes, and all non-401 errors are thrown
                // as they are.
                if (!auth || !expiredOrMissing || retried) {
                    throw ApiException(error, code)
                }
                // Set before refreshing, so a second 401 after the retry is thrown instead of
                // looping.
                retried = true
                val refreshed = refresh(generation)
                if (!refreshed) throw ApiException(error, code)
                // Looks up the NEW access token at the top of the loop.
            }
            // Never reached: every pass returns or throws; this gives the block its String type.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }

    /**
     * Exchange the refresh token under a mutex with a generation check: a
     * coroutine whose token was already rotated by another caller's exchange
     * does not re-exchange and reports success instead.
     *
     * Returns true when the session was renewed (by this call or an earlier
     * one another coroutine performed). Returns false when there is no refresh
     * token, on an IO failure (tokens are kept), or when the server rejects the
     * exchange; a re-enrolment code or a 401 also clears the session and fires
     * [onSessionLost] with the server's code.
     *
     * [failedGeneration] is the generation the 401'd call read: only if no
     * exchange has happened since may this one fire.
     */
    private suspend fun refresh(failedGeneration: Int): Boolean = refreshMutex.withLock {
        // Another coroutine has exchanged since this call read its token, so the new pair is
        // already stored. Report success and let the caller retry with it rather than spend the
        // rotated refresh token again. For example, A and B both read generation 3 and get 401; A
        // exchanges and the generation becomes 4; B then sees 4 ≠ 3 and skips a second exchange.
        if (tokenGeneration != failedGeneration) return@withLock true
        val refresh = tokens.refreshToken ?: return@withLock false
        val body = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh))
        // The exchange carries no Authorization header, and each attempt gets a fresh
        // Idempotency-Key.
        val request =
            Request.Builder()
                .url(baseUrl + "/v1/auth/refresh")
                .header(IDEMPOTENCY_HEADER, Uuid7.generate())
                .post(body.toRequestBody(JSON_TYPE))
                .build()
        // A network failure keeps both tokens, so a later call can still refresh.
        val response = try {
            http.newCall(request).execute()
        } catch (_: IOException) {
            return@withLock false // transient: surface the original 401, keep tokens
        }
        val code = response.code
        val text = try {
            response.use { it.body?.string().orEmpty() }
        } catch (_: IOException) {
            return@withLock false
        }
        if (code in 200..299) {
            // A malformed success body throws out of refresh. The mutex is released and the tokens
            // are left unchanged.
            val session = json.decodeFromString(Session.serializer(), text)
            tokens.accessToken = session.accessToken
            tokens.refreshToken = session.refreshToken
            // Bumped only after both tokens are stored, and inside the mutex, so a coroutine that
            // sees the new generation also sees the full new pair.
            tokenGeneration++
            return@withLock true
        }
        val error = parseError(text)
        // Only a re-enrolment code or a 401 clears the session. Other failures, such as 5xx, keep
        // the stored tokens.
        if (ErrorCodes.requiresReEnrolment(error.code) || code == 401) {
            tokens.clearSession()
            // Runs on the IO dispatcher while the refresh mutex is still held.
            onSessionLost?.invoke(error.code)
        }
        // The caller then throws its original 401 error, not this response's error.
        false
    }

    private fun parseError(text: String): ApiError =
        try {
            json.decodeFromString(ApiError.serializer(), text)
        } catch (_: Exception) {
            // A body that is not an ApiError maps to INTERNAL. A 401 with such a body therefore
            // never triggers a refresh.
            ApiError(code = ErrorCodes.INTERNAL, message = "unexpected server response", retryable = true)
        }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/** Idempotency-Key header name. */
const val IDEMPOTENCY_HEADER = "Idempotency-Key"
