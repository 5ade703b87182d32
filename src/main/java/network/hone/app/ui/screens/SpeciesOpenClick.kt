/*
 * Click handler that opens one species by passing its latin name to onOpen.
 */
package network.hone.app.ui.screens

internal class SpeciesOpenClick(
    private val onOpen: (String) -> Unit,
    private val species: PublicSpecies,
) : () -> Unit {
    override fun invoke() {
        onOpen(species.latin)
    }
}
