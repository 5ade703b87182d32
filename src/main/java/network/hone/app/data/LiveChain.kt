package network.hone.app.data

/**
 * The live Hone network's fixed identity.
 */
object LiveChain {
    /** The Hone chain id. */
    const val CHAIN_ID: String = "hone"

    /** Genesis timestamp (2026-07-04T19:00:00Z), in milliseconds. */
    const val GENESIS_TS_MS: Long = 1783191600000L

    /** The P2P port. */
    const val P2P_PORT: Int = 6943

    /**
     * Bootstrap multiaddrs a fresh node dials to find the network.
     *
     * Leads with the DNS address, then the same peer by IP, then a seed node by LAN address.
     */
    val BOOTSTRAP: List<String> = listOf(
        "/dns4/seed.node.example/tcp/6943/p2p/12D3KooWQnJPfAYbktWXv1zFoGCQAz4v7qWthLTdrD7ey5JPDCUt",
        "/ip4/203.0.113.10/tcp/6943/p2p/12D3KooWQnJPfAYbktWXv1zFoGCQAz4v7qWthLTdrD7ey5JPDCUt",
        "/ip4/192.168.68.72/tcp/6943/p2p/12D3KooWJSS73VUJwKHRfgEZHRkkhRFs6HwqPn3BoPkEAipmDTNb",
    )
}
