/*
 * Exposes a wallet repository's identity and transaction history flows to the UI, one repository
 * per view model instance.
 */
package network.hone.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.StateFlow
import network.hone.app.data.ChainWalletRepository
import network.hone.app.data.Tx
import network.hone.app.data.WalletIdentity

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = ChainWalletRepository(application)

    val identity: StateFlow<WalletIdentity> = repo.identity
    val history: StateFlow<List<Tx>> = repo.history
}
