/*
 * Fetches a species image from Birds using the species' latin field, and may return null.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.Birds
import network.hone.app.birds.MySpecies
import network.hone.app.birds.SpeciesImage

internal suspend fun loadSpeciesImage(ctx: Context, s: MySpecies): SpeciesImage? =
    Birds.image(ctx, s.latin)
