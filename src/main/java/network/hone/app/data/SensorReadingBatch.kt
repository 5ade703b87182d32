package network.hone.app.data

/** One committed batch of a sensor's readings: the hash of the batch and how many it holds. */
data class SensorReadingBatch(
    val sensorId: String,
    val owner: String,
    val batchHash: String,
    val readingCount: Int,
    val sensorType: String,
)
