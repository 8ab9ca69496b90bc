@file:JvmName("BiteViewModelKt")

package network.imm.citizen.ui.bite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.repo.ExposureRepository

/** Builds [BiteViewModel] with the default clock. */
fun biteViewModelFactory(
    exposures: ExposureRepository,
    api: ApiClient,
    beneficiaryId: String,
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // Any modelClass gets a BiteViewModel; a request for another type fails only where the result
    // is cast.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BiteViewModel(exposures, api, beneficiaryId) as T
}
