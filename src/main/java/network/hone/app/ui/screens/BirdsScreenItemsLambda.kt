package network.hone.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import network.hone.app.birds.Collection
import network.hone.app.birds.MySpecies

/**
 * Bundles every argument birdsScreenItems needs so the list content can be passed as a plain
 * LazyListScope function, with the scope supplied last.
 */
internal class BirdsScreenItemsLambda(
    private val species: MySpecies,
    private val onClick: () -> Unit,
    private val bitmap: Bitmap,
    private val state: State<*>,
    private val context: Context,
    private val card: Collection.Card,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val selected: MutableState<*>,
    private val expanded: MutableState<*>,
    private val pending: MutableState<*>
) : Function1<LazyListScope, kotlin.Unit> {
    override fun invoke(p1: LazyListScope) = birdsScreenItems(species, onClick, bitmap, state, context, card, launcher, selected, expanded, pending, p1)
}
