/*
 * Wraps Birds.mySpecies as a suspend function object; unlike AroundLoader, it passes the stored
 * context as is.
 */
package network.hone.app.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import network.hone.app.birds.Birds
import network.hone.app.birds.MySpecies

internal class MySpeciesLoader(private val ctx: Context) : suspend (CoroutineScope) -> List<MySpecies> {
    override suspend fun invoke(scope: CoroutineScope): List<MySpecies> = Birds.mySpecies(ctx)
}
