/*
 * Wraps BirdsSync.around as a suspend function object, handing it the application context and
 * returning its possibly null list.
 */
package network.hone.app.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import network.hone.app.birds.BirdsSync

internal class AroundLoader(private val ctx: Context) : suspend (CoroutineScope) -> List<BirdsSync.Around>? {
    override suspend fun invoke(scope: CoroutineScope): List<BirdsSync.Around>? = BirdsSync.around(ctx.applicationContext)
}
