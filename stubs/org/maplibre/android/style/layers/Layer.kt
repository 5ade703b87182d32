// Stands in for MapLibre Android's org.maplibre.android.style.layers (Layer, Fill/Circle/Symbol
// layers, PropertyValue, PropertyFactory; see stubs/org/maplibre/android/MapLibre.kt): a layer
// keeps its source and the properties it was given, under the style spec's names.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    override fun toString() = "$name: $value"
}

abstract class Layer(val id: String, val sourceId: String) {
    /** What the layer was given, by property name ("circle-radius", "text-field", ...). */
    val properties = linkedMapOf<String, Any?>()

    /**
     * Unlike MapLibre, which checks that it runs on the main thread and hands each value to the
     * native renderer, this stub only records the value in properties under its name, and a later
     * value for the same name replaces the earlier one.
     */
    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): FillLayer = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { setProperties(*values) }
}

object PropertyFactory {
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float?) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun circleRadius(value: Float?) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleOpacity(value: Float?) = PropertyValue("circle-opacity", value)
    @JvmStatic fun circleStrokeWidth(value: Float?) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeColor(value: Expression) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun textField(value: Expression) = PropertyValue("text-field", value)
    @JvmStatic fun textSize(value: Float?) = PropertyValue("text-size", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float?) = PropertyValue("text-halo-width", value)
    @JvmStatic fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    @JvmStatic fun textAllowOverlap(value: Boolean?) = PropertyValue("text-allow-overlap", value)
}
