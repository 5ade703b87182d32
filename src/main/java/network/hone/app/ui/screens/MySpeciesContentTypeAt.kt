/*
 * Turns a per-item contentType function into an index-based one by looking up the item at that
 * index.
 */
package network.hone.app.ui.screens

import network.hone.app.birds.MySpecies

internal class MySpeciesContentTypeAt(private val contentType: (MySpecies) -> Any?, private val items: List<MySpecies>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
