/*
 * A click handler that, when invoked, calls onOpen with the species' latin name.
 */
package network.hone.app.ui.screens

import network.hone.app.birds.MySpecies

internal class MySpeciesOpenClick(private val onOpen: (String) -> Unit, private val s: MySpecies) : () -> Unit {
    override fun invoke() = onOpen(s.latin)
}
