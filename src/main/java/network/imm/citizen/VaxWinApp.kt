package network.imm.citizen

import android.app.Application
import androidx.work.Configuration
import network.imm.citizen.data.sync.SyncWorker

/**
 * Application entry. Owns the [AppContainer].
 */
class VaxWinApp : Application(), Configuration.Provider {
  /**
   * This is created on first access and then shared for the process lifetime.
   */
  val container: AppContainer by lazy { AppContainer(this) }

  /** WorkManager initialises on demand with this, on a device and under Robolectric alike. */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    // Schedules the periodic background sync.
    SyncWorker.ensurePeriodic(this)
  }
}
