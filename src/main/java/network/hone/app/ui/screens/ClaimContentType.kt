package network.hone.app.ui.screens

import network.hone.app.data.HoneChain

internal class ClaimContentType(private val items: List<HoneChain.Claim>) : (Int) -> Any? {
    // All claims share a single (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps out-of-range indexes failing here too.
        items[index]
        return null
    }
}
