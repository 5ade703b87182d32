/*
 * Pairs a list of HeardPlace records with a separate unlocated count.
 */
package network.hone.app.birds

data class HeardPlaces(val places: List<HeardPlace>, val unlocated: Int)
