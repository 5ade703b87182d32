/*
 * Looks up a species image by its Latin name through Birds.image, and may return null.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.Birds
import network.hone.app.birds.SpeciesImage

internal suspend fun speciesImage(context: Context, latin: String): SpeciesImage? =
    Birds.image(context, latin)
