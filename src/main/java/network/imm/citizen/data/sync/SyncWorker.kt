package network.imm.citizen.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import network.imm.citizen.VaxWinApp
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.repo.AuthState

/**
 * Background sync: drains the outbox to `/v1/sync/events` with this device's id, then re-pulls
 * the household. A drain that needs a retry (network drop, retryable rejection) asks WorkManager
 * for one and skips the re-pull. While the session is not active (lost, or being enrolled again)
 * the queue is left as it is and the run is retried later, so queued changes reach the server once
 * the user has enrolled again.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as VaxWinApp).container
        // Not enrolled: there is no device to sync for, so there is nothing to drain.
        val deviceId = container.session.deviceId() ?: return Result.success()
        if (container.session.state.value !is AuthState.Active) return Result.retry()
        // A 401 means the session could not be renewed (it died, or the refresh failed): the batch
        // waits like one that met a network drop instead of being rejected for good.
        val transport = SyncTransport { req ->
            try {
                container.api.syncEvents(req)
            } catch (e: ApiException) {
                throw if (e.status == 401) IOException("no usable session", e) else e
            }
        }
        val outcome = container.queue.drain(deviceId, transport, container.conflictSink)
        if (outcome.retryNeeded) return Result.retry()
        container.household.refresh()
        return Result.success()
    }

    companion object {
        /** The unique work name of the periodic sync. */
        const val UNIQUE_WORK_NAME = "vaxwin-periodic-sync"

        /** Enqueues the periodic sync (every 15 minutes, when connected), keeping one already enqueued. */
        fun ensurePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
