@file:JvmName("ShareViewModelKt")

package network.imm.citizen.ui.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import network.imm.citizen.data.repo.ShareRepository

fun shareViewModelFactory(repo: ShareRepository, beneficiaryId: String): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // modelClass is ignored, so every requested class gets a ShareViewModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ShareViewModel(repo, beneficiaryId) as T
    }
