/*
 * Keeps a live share credential by alternating two jobs. mint asks the repository for a credential
 * and, on success, starts a ticker that counts secondsLeft down once a second and mints again near
 * zero. Each mint first cancels the running ticker and any earlier mint, so at most one of each
 * runs. A failure clears the payload and shows the offline message; retry and a changed
 * preauthorization both simply mint again.
 */
package network.imm.citizen.ui.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import network.imm.citizen.data.repo.ShareRepository

/**
 * State for the Share screen. A QR credential is minted on entry and whenever the pre-authorization
 * changes; the countdown ticks each second and a new credential is minted when the rotation window
 * runs out. View-only — no cancel/revoke.
 */
class ShareViewModel(
    private val repo: ShareRepository,
    private val beneficiaryId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(ShareUiState(loading = true))
    val state: StateFlow<ShareUiState> = _state.asStateFlow()

    private var ticker: Job? = null

    // The mint in flight; a newer mint cancels it, so an older credential never lands last.
    private var minting: Job? = null

    init {
        mint()
    }

    /** Switching the pre-authorization window re-mints. */
    fun setPreauth(option: PreauthOption) {
        // Re-selecting the current option leaves the live credential and its countdown running.
        if (option == _state.value.preauth) return
        _state.value = _state.value.copy(preauth = option)
        mint()
    }

    fun retry() {
        mint()
    }

    private fun mint() {
        ticker?.cancel()
        minting?.cancel()
        _state.value = _state.value.copy(loading = true, error = null)
        minting = viewModelScope.launch {
            try {
                val option = _state.value.preauth
                // APPROVE_EACH's 0 minutes becomes null, so no preauthorization is requested.
                val m = repo.mint(
                    beneficiaryId = beneficiaryId,
                    scope = SHARE_SCOPES,
                    purpose = SHARE_PURPOSE_TREATMENT,
                    preauthoriseMinutes = option.minutes.takeIf { it > 0 },
                )
                // A non-positive rotateIn falls back to a 60-second window.
                val window = if (m.rotateIn > 0) m.rotateIn else 60
                _state.value = _state.value.copy(
                    loading = false,
                    error = null,
                    payload = m.payload,
                    tokenId = m.tokenId,
                    secondsLeft = window,
                    rotateSeconds = window,
                    preauthUntil = preauthEnd(option),
                )
                startTicker()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = ShareErrors.OFFLINE, payload = null)
            }
        }
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (true) {
                delay(1000)
                val left = _state.value.secondsLeft
                // For a 60-second window, 59 ticks count down from 60 to 1, and the 60th tick sees
                // 1 and mints. mint cancels this same job, so the loop returns here.
                if (left <= 1) {
                    mint()
                    return@launch
                } else {
                    _state.value = _state.value.copy(secondsLeft = left - 1)
                }
            }
        }
    }

    /**
     * The end time comes from the device clock when the mint succeeds, for example "3:45 PM", and
     * carries no date.
     */
    private fun preauthEnd(option: PreauthOption): String? = if (option.minutes <= 0) {
        null
    } else {
        LocalTime.now().plusMinutes(option.minutes.toLong())
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
    }
}

/**
 * Whatever modelClass is requested, the factory returns a ShareViewModel built with the given
 * repository and beneficiary id.
 */
fun shareViewModelFactory(repo: ShareRepository, beneficiaryId: String): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ShareViewModel(repo, beneficiaryId) as T
    }
