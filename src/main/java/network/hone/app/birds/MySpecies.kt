/*
 * Per-species record of names, count, first/last, best confidence and Heard history, with rare
 * defaulting to false.
 */
package network.hone.app.birds

data class MySpecies(
  val latin: String,
  val english: String?,
  val count: Int,
  val first: Long,
  val last: Long,
  val bestConf: Double,
  val history: List<Heard>,
  val rare: Boolean = false,
)
