package network.imm.citizen

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.db.VaxWinDb
import network.imm.citizen.data.repo.CourseRepository
import network.imm.citizen.data.repo.ExposureRepository
import network.imm.citizen.data.repo.HouseholdRepository
import network.imm.citizen.data.repo.SecurePrefs
import network.imm.citizen.data.repo.SessionRepository
import network.imm.citizen.data.repo.ShareRepository
import network.imm.citizen.data.sync.OperationQueue
import network.imm.citizen.data.sync.RoomConflictSink
import network.imm.citizen.data.sync.RoomPendingOpStore

import okhttp3.OkHttpClient

/**
 * Composition root. Builds each layer from the one below it, once, when the container is created.
 *
 * Wiring, bottom up:
 * ```
 *   prefs (TokenStore)  →  api (ApiClient)  →  session (SessionRepository)
 *   db + api + json + queue + session  →  household (HouseholdRepository)
 * ```
 */
class AppContainer(context: Context) {

    /** The application context, so the container never holds on to an `Activity`. */
    val appContext: Context = context.applicationContext

    /** One JSON config shared by the API client, the sync engine, and snapshot decoding. Lenient on purpose. */
    val json: Json = Json {
        ignoreUnknownKeys = true // forward-compatible with added server fields
        // With this off, an absent nullable field without a default also decodes as null instead
        // of failing.
        explicitNulls = false    // omit nulls on encode
        coerceInputValues = true // tolerate explicit nulls / unknown enum values by using defaults
        // Null-valued properties are still left out, because explicitNulls is off.
        encodeDefaults = true    // write default values too
    }

    /** One OkHttp client for all traffic. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Reads/writes the tokens; passed to [ApiClient] as its token store. */
    val prefs: SecurePrefs = SecurePrefs(context)

    /** The thin HTTP client. */
    val api: ApiClient = ApiClient(System.getProperty("vaxwin.baseUrl", "https://app.example"), http, json, prefs)

    /** The on-device database. */
    val db: VaxWinDb = VaxWinDb.build(context)

    /** The sync queue, persisted in [db]'s pending-operation table. */
    val queue: OperationQueue = OperationQueue(RoomPendingOpStore(db.pendingOps()))

    /** The push-conflict surface, backed by [db]'s task table. */
    val conflictSink: RoomConflictSink = RoomConflictSink(db.tasks())

    /**
     * Property initializers run in declaration order, so this must stay above household, which
     * takes the session.
     */
    val session: SessionRepository = SessionRepository(prefs, api)

    /** The household/recipient sync engine. */
    val household: HouseholdRepository = HouseholdRepository(db, api, json, queue, session)

    /** The recipient-course store. */
    val courses: CourseRepository = CourseRepository(db, api, json, queue)

    /**
     * Takes no database handle, unlike courses and household; it works only through the api and
     * the queue.
     */
    val exposures: ExposureRepository = ExposureRepository(api, json, queue)

    val share: ShareRepository = ShareRepository(api)

    /**
     * Signs out through [session], then drops every locally cached row on the IO dispatcher
     * (the next sign-in may be a different account).
     */
    suspend fun signOut() {
        // Room's clearAllTables blocks and throws if called on the main thread, so the wipe is
        // moved to the IO dispatcher inside the sign-out callback.
        session.signOut { withContext(Dispatchers.IO) { db.clearAllTables() } }
    }
}
