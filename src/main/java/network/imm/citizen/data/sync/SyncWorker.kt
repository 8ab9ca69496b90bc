package network.imm.citizen.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import network.imm.citizen.VaxWinApp

/**
 * Background sync: drains the outbox to `/v1/sync/events` with this device's id, then re-pulls
 * the household. A drain that needs a retry (network drop, retryable rejection) asks WorkManager
 * for one and skips the re-pull.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as VaxWinApp).container
        // Not enrolled: there is no device to sync for, so there is nothing to drain.
        val deviceId = container.session.deviceId() ?: return Result.success()
        val outcome = container.queue.drain(deviceId, SyncTransport(container.api::syncEvents), container.conflictSink)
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
