/*
 * Value record tying a photo File to a Latin name, a t value and a status string.
 */
package network.hone.app.birds

import java.io.File

data class MyPhoto(val file: File, val latin: String, val t: Long, val status: String)
