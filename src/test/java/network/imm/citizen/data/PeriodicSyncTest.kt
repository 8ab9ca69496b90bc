/*
 * Checks that starting the application registers the periodic SyncWorker under its unique work
 * name. It is left waiting to run and is restricted to a connected network.
 */
package network.imm.citizen.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import network.imm.citizen.VaxWinApp
import network.imm.citizen.data.sync.SyncWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start enqueues the periodic background sync. */
@RunWith(RobolectricTestRunner::class)
class PeriodicSyncTest {
    @Test
    fun thePeriodicSyncIsEnqueuedAtStart() {
        val app = ApplicationProvider.getApplicationContext<VaxWinApp>()
        // get() blocks on the future, and single() requires exactly one work entry under the
        // unique name, so a doubled enqueue would fail here.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.UNIQUE_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
