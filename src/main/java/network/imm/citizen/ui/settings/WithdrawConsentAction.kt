package network.imm.citizen.ui.settings

import java.io.IOException

/**
 * The seam between the Settings surface and the withdrawal round-trip. Kept
 * as an interface so the Settings screen can be previewed and tested with no
 * transport.
 */
interface WithdrawConsentAction {

    /**
     * Record withdrawal of exactly [purposes] and report what was withdrawn
     * and what is retained.
     */
    @Throws(IOException::class)
    suspend fun withdraw(purposes: List<String>): WithdrawResultUi
}
