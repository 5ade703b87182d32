/*
 * Plain snapshot of node state: running and role flags, status text, epoch, balance, peer count
 * and public key.
 */
package uniffi.hone_miner

data class NodeStatus (
    var running: kotlin.Boolean, 
    var statusText: kotlin.String, 
    var epoch: kotlin.ULong, 
    var balanceHunits: kotlin.ULong, 
    var peers: kotlin.UInt, 
    var readOnly: kotlin.Boolean, 
    var witness: kotlin.Boolean, 
    var pubkey: kotlin.String
) {
    companion object
}
