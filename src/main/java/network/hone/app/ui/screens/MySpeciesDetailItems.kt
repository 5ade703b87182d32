/*
 * Captures one species detail screen's inputs, from the species and its bitmap to the photo-picker
 * launcher and three state holders, and forwards them to mySpeciesDetailItems once a LazyListScope
 * arrives. The MutableState holders are passed as the same objects, not their current values, so
 * the caller and the list content share one state.
 */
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
 * Bundles every argument mySpeciesDetailItems needs so the list content can be passed as a plain
 * LazyListScope function, with the scope supplied last.
 */
internal class MySpeciesDetailItems(
    private val species: MySpecies,
    private val onBack: () -> Unit,
    private val bitmap: Bitmap?,
    private val image: State<SpeciesImage?>,
    private val context: Context,
    private val card: Collection.Card,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val verdicts: MutableState<Map<String, Boolean>>,
    private val camera: MutableState<Boolean>,
    private val photos: MutableState<List<MyPhoto>>
) : Function1<LazyListScope, kotlin.Unit> {
    /**
     * The ten captured fields go in declaration order with scope appended last, which has to match
     * mySpeciesDetailItems' parameter order.
     */
    override fun invoke(scope: LazyListScope) = mySpeciesDetailItems(species, onBack, bitmap, image, context, card, launcher, verdicts, camera, photos, scope)
}
