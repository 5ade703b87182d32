package network.hone.app.sightings

/**
 * The phone's own SightingStore, exposed through the [SightingIndex] interface.
 */
class LocalSightingIndex(private val store: SightingStore) : SightingIndex {
    override val name = "this phone"

    /**
     * Passes the lids unchanged to this phone's own store's encSightings.
     */
    override fun lookup(lids: Collection<String>) = store.encSightings(lids)
}
