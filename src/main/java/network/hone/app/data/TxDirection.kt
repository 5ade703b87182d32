/*
 * Direction of a Tx row: funds sent out or received.
 */
package network.hone.app.data

enum class TxDirection { IN, OUT }
