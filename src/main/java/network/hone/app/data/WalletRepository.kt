package network.hone.app.data

import kotlinx.coroutines.flow.StateFlow

/**
 * On-device money surface: a StateFlow API the UI binds to, with the implementation
 * free to be swapped.
 */
interface WalletRepository {

    /** Settled + pending transfers. */
    val history: StateFlow<List<Tx>>

    /** The payer-side identity shown in the wallet card. */
    val identity: StateFlow<WalletIdentity?>

    /** Sends value from the device's payment key; the result carries the outcome. */
    suspend fun send(recipient: String, amountHone: Double, memo: String): SendResult

    /** Format check before the user even hits Send. */
    fun isValidRecipient(recipient: String): Boolean
}
