package network.hone.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Ask the user to confirm a vault action and type their PIN right here in
 *  the UI. Any vault-touching screen calls [ask]; the consent prompt and the
 *  PIN entry are one step. */
object VaultPrompt {

    /** One-line summary of what the approval actually commits. */
    data class Confirm(
        val action: String,
        /** Fixed-point hUNIT amount the vault will move, or null when the
         *  step carries no HONE amount. */
        val amountHunits: Long?,
        val destination: String,
        /** Extra "label" to "value" rows shown with the summary. */
        val extra: List<Pair<String, String>> = emptyList(),
        /** Re-prompt: the reason the last PIN didn't open the vault. */
        val error: String? = null,
        /** Unix time the prompt counts down to, or 0 for no countdown. */
        val waitUntil: Long = 0L,
        /** Non-hUNIT amount rendered verbatim (e.g. a job's km distance);
         *  used when [amountHunits] gives no formatted amount. */
        val amountLabel: String? = null,
    ) {
        /**
         * The hUNIT amount wins over amountLabel, and the fixed text shows only when both are
         * null.
         */
        val amountText: String
            get() = amountHunits?.let { WalletChain.fmt(it) }
                ?: amountLabel ?: "None (no HONE moves)"
    }

    /** In-flight prompt: the summary shown + the deferred its signing
     *  coroutine suspends on. */
    class Request(
        val confirm: Confirm, val answer: CompletableDeferred<CharArray?>,
    )

    /**
     * Compose state, so screens recompose when a prompt appears or clears. Only ask writes it, and
     * only while holding the mutex.
     */
    var pending by mutableStateOf<Request?>(null)
        private set

    /** One prompt at a time. */
    private val mutex = Mutex()

    /** Ask for the PIN and suspend until the prompt answers with its digits,
     *  or null when it is cancelled. The caller zeroes the array. */
    suspend fun ask(confirm: Confirm): CharArray? = mutex.withLock {
        // A fresh deferred per call means an answer given to an earlier prompt can't complete this
        // one.
        val req = Request(confirm, CompletableDeferred())
        pending = req
        // The finally clears the prompt whether the PIN arrives or the waiting coroutine is
        // cancelled, so the UI never keeps showing a prompt that nobody awaits.
        try { req.answer.await() } finally { if (pending === req) pending = null }
    }
}
