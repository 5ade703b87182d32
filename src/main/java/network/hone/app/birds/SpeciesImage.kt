/*
 * Bundles a local image file with its credit, license and page URL.
 */
package network.hone.app.birds

import java.io.File

data class SpeciesImage(val file: File, val credit: String, val license: String, val pageUrl: String)
