package network.hone.app.sightings

/** A place encrypted sightings can be looked up by lid: [name] labels where a hit came from. */
interface SightingIndex {
    val name: String
    fun lookup(lids: Collection<String>): List<SightingStore.Enc>
}
