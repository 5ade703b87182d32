// Stands in for MapLibre Android's org.maplibre.android.style.expressions.Expression (see
// stubs/org/maplibre/android/MapLibre.kt): an operator and its arguments, written out as the
// style spec's JSON array, e.g. ["case",["get","rare"],"#FFD36B","#B8F06A"].
package org.maplibre.android.style.expressions

import org.json.JSONArray

open class Expression(val operator: String, vararg val arguments: Any) {
    fun toArray(): Array<Any> = arrayOf(operator, *arguments.map { if (it is Expression) it.toArray() else it }.toTypedArray())

    override fun toString(): String = json(this).toString()

    companion object {
        private fun json(e: Any): Any =
            if (e is Expression) JSONArray().put(e.operator).also { a -> e.arguments.forEach { a.put(json(it)) } } else e

        @JvmStatic
        fun get(key: String): Expression = Expression("get", key)

        @JvmStatic
        fun literal(value: String): Expression = Expression("literal", value)

        @JvmStatic
        fun switchCase(vararg input: Expression): Expression = Expression("case", *input)
    }
}
