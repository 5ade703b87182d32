/*
 * Turns a key lambda that takes an index and a claim into a key function that needs only the
 * index.
 */
package network.hone.app.ui.screens

import network.hone.app.data.HoneChain

internal class ClaimKey(
    private val items: List<HoneChain.Claim>,
    private val block: (index: Int, item: HoneChain.Claim) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = block(index, items[index])
}
