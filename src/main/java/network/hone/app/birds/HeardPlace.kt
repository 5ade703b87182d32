/*
 * Value record for a place: its cell list, lat/lon, count, first/last values, best confidence and
 * label.
 */
package network.hone.app.birds

data class HeardPlace(
  val cells: List<String>,
  val lat: Double,
  val lon: Double,
  val count: Int,
  val first: Long,
  val last: Long,
  val bestConf: Double,
  val label: String,
)
