/*
 * Converts byte arrays to two-digit lowercase hex strings and back.
 */
package network.hone.app.sightings

// Lowercase hex encoding helpers.
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
