/*
 * Builds the channel list once from the phone's default sensors. Between start and stop it listens
 * to each sensor that is present and writes the first value of every event into that sensor's
 * channel. Each update swaps in a new list, so collectors of channels see every change.
 */
package network.hone.app.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live readings of the phone's climate sensors for the Sensors screen, one [SensorChannel] per
 * sensor; a sensor the phone lacks shows as unavailable.
 */
class SensorCapture(ctx: Context) : SensorEventListener {
    /**
     * Null when the service is missing; every channel then reports unavailable, and start and stop
     * do nothing.
     */
    private val sm = ctx.getSystemService(SensorManager::class.java)

    private class Spec(val type: Int, val id: String, val label: String, val honeType: String, val unit: String)

    /**
     * Humidity and air temperature share the temp_humidity type; each channel takes its id, label
     * and unit from its entry here.
     */
    private val specs = listOf(
        Spec(Sensor.TYPE_PRESSURE, "env.pressure_pa", "Air pressure", "pressure", "hPa"),
        Spec(Sensor.TYPE_RELATIVE_HUMIDITY, "env.rh_pct", "Humidity", "temp_humidity", "%"),
        Spec(Sensor.TYPE_AMBIENT_TEMPERATURE, "env.air_temp_c", "Air temperature", "temp_humidity", "°C"),
        Spec(Sensor.TYPE_LIGHT, "env.light_lux", "Light", "light", "lx"),
    )

    private val _channels = MutableStateFlow(specs.map { s ->
        val sensor = sm?.getDefaultSensor(s.type)
        SensorChannel(s.id, s.label, s.honeType, s.unit, sensor != null,
            detail = sensor?.let { "${it.vendor} ${it.name}" } ?: "not on this phone")
    })
    val channels: StateFlow<List<SensorChannel>> = _channels.asStateFlow()

    fun start() {
        for (s in specs) sm?.getDefaultSensor(s.type)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        sm?.unregisterListener(this)
    }

    override fun onSensorChanged(e: SensorEvent) {
        val id = specs.firstOrNull { it.type == e.sensor.type }?.id ?: return
        _channels.value = _channels.value.map {
            // Only values[0] is kept, and samples counts events since construction: after three
            // pressure events, samples is 3 and value is the last reading.
            if (it.id == id) it.copy(value = e.values[0].toDouble(), samples = it.samples + 1) else it
        }
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
