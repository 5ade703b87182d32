/*
 * Status of a Tx row in the wallet history: pending, confirmed or failed.
 */
package network.hone.app.data

enum class TxStatus { PENDING, CONFIRMED, FAILED }
