/*
 * Turns a per-item key function into an index-based one by reading items at the given index.
 */
package network.hone.app.ui.screens

import network.hone.app.birds.MySpecies

internal class MySpeciesKeyAt(private val key: (MySpecies) -> Any, private val items: List<MySpecies>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
