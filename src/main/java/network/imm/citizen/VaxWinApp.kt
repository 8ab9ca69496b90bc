package network.imm.citizen

import android.app.Application
import network.imm.citizen.data.sync.SyncWorker

/**
 * Application entry. Owns the [AppContainer].
 */
class VaxWinApp : Application() {
  /**
   * This is created on first access and then shared for the process lifetime.
   */
  val container: AppContainer by lazy { AppContainer(this) }

  override fun onCreate() {
    super.onCreate()
    // Schedules the periodic background sync.
    SyncWorker.ensurePeriodic(this)
  }
}
