package network.hone.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import network.hone.app.birds.Collection
import network.hone.app.birds.MyPhoto
import network.hone.app.birds.MySpecies
import network.hone.app.birds.SpeciesImage

/**
 * Bundles every argument birdsScreenItems needs so the list content can be passed as a plain
 * LazyListScope function, with the scope supplied last.
 */
internal class BirdsScreenItemsLambda(
    private val species: MySpecies,
    private val onClick: () -> Unit,
    private val bitmap: Bitmap?,
    private val state: State<SpeciesImage?>,
    private val context: Context,
    private val card: Collection.Card,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val selected: MutableState<Map<String, Boolean>>,
    private val expanded: MutableState<Boolean>,
    private val pending: MutableState<List<MyPhoto>>
) : Function1<LazyListScope, kotlin.Unit> {
    override fun invoke(p1: LazyListScope) = birdsScreenItems(species, onClick, bitmap, state, context, card, launcher, selected, expanded, pending, p1)
}
