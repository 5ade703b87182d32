/*
 * Plain data holder that bundles the account, posting key, chain, storage and model settings,
 * bootstrap peers, port, and the miner and clock role flags.
 */
package uniffi.hone_miner

data class NodeConfig (
    var account: kotlin.String, 
    var postingKey: kotlin.String, 
    var chainId: kotlin.String, 
    var genesisTs: kotlin.ULong, 
    var dataDir: kotlin.String, 
    var modelId: kotlin.String, 
    var modelDir: kotlin.String, 
    var bootstrapPeers: List<kotlin.String>, 
    var p2pPort: kotlin.UShort, 
    var isMiner: kotlin.Boolean, 
    var isClock: kotlin.Boolean
) {
    companion object
}
