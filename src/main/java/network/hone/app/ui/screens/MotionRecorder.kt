/*
 * Collects gyroscope and linear-acceleration events between start and stop, summing each event's
 * squared vector magnitude per sensor. stop unregisters the listener and turns those sums into an
 * RMS magnitude per sensor. The sums are not reset, so a later start keeps adding to earlier
 * samples.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Gyro + linear acceleration into two sum-of-squares accumulators. */
internal class MotionRecorder(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(SensorManager::class.java)!!
    private var gyroSumSq = 0.0
    private var gyroCount = 0
    private var accelSumSq = 0.0
    private var accelCount = 0

    fun start() {
        // A sensor the device lacks is skipped, and its RMS then stays 0.0.
        sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }
    fun stop(): Pair<Double, Double> {   // (gyro_rms, accel_rms)
        sm.unregisterListener(this)
        // RMS is the square root of the mean squared magnitude: samples with m² of 1 and 9 give
        // sqrt(5) ≈ 2.24.
        val g = if (gyroCount > 0) kotlin.math.sqrt(gyroSumSq / gyroCount) else 0.0
        val a = if (accelCount > 0) kotlin.math.sqrt(accelSumSq / accelCount) else 0.0
        return g to a
    }
    override fun onSensorChanged(e: SensorEvent) {
        // Squared length of the x, y, z vector, summed as Float and then widened to Double.
        val m2 = (e.values[0] * e.values[0] +
                e.values[1] * e.values[1] +
                e.values[2] * e.values[2]).toDouble()
        // Any event that is not from the gyroscope counts as acceleration, since only these two
        // sensors are registered.
        if (e.sensor.type == Sensor.TYPE_GYROSCOPE) {
            gyroSumSq += m2; gyroCount++
        } else {
            accelSumSq += m2; accelCount++
        }
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
