/*
 * Runs BirdsSync.syncNow with the application context when invoked, suspending until that call
 * returns.
 */
package network.hone.app.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import network.hone.app.birds.BirdsSync

internal class SyncNowRunner(private val ctx: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        BirdsSync.syncNow(ctx.applicationContext)
    }
}
