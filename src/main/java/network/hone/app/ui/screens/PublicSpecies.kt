package network.hone.app.ui.screens

/** One species in everyone's list (/species): sightings, places, photos, rare sightings, last 15-minute window. */
internal data class PublicSpecies(
    val latin: String,
    val sightings: Int,
    val cells: Int,
    val photos: Int,
    val lastWindow: Long,
    val rare: Int,
)
