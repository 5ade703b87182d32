package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.Birds
import network.hone.app.birds.SpeciesImage

// Loads the thumbnail image for a species by its Latin name.
suspend fun speciesThumbImage(ctx: Context, latin: String): SpeciesImage? {
    // Suspends, so call from a coroutine, not directly during composition.
    return Birds.image(ctx, latin)
}
