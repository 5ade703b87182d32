package network.hone.app.fw

import java.io.ByteArrayOutputStream

/** Minimal protobuf wire-format codec. */
object Pb {
    /**
     * Decode [b] into `field# -> values` (repeated fields keep every value).
     * Fixed 64-bit and 32-bit fields are skipped and recorded as 0.
     */
    fun read(b: ByteArray): Map<Int, List<Any>> {
        val out = mutableMapOf<Int, MutableList<Any>>()
        // The index lives in a one-element array so readVarint can advance it in place.
        val i = intArrayOf(0)
        while (i[0] < b.size) {
            val key = readVarint(b, i)
            val field = (key ushr 3).toInt()
            val wt = (key and 7L).toInt()
            val v: Any = when (wt) {
                0 -> readVarint(b, i)
                2 -> {
                    val rawLen = readVarint(b, i)
                    // The length is checked against the bytes left before toInt, so copyOfRange
                    // stays inside b. A varint with bit 63 set decodes as negative and is rejected
                    // here.
                    if (rawLen < 0 || rawLen > (b.size - i[0]).toLong()) error("truncated length-delimited field")
                    val len = rawLen.toInt()
                    b.copyOfRange(i[0], i[0] + len).also { i[0] += len }
                }
                1 -> { i[0] += 8; 0L }
                5 -> { i[0] += 4; 0L }
                else -> error("unsupported wire type")
            }
            // A field number seen again is appended in arrival order.
            out.getOrPut(field) { mutableListOf() }.add(v)
        }
        return out
    }

    private fun readVarint(b: ByteArray, i: IntArray): Long {
        var r = 0L
        var s = 0
        while (true) {
            // The shift cap stops an endless run of continuation bytes after ten bytes.
            if (i[0] >= b.size || s > 63) error("truncated varint")
            val c = b[i[0]++].toLong() and 0xFF
            r = r or ((c and 0x7F) shl s)
            if (c < 0x80) return r
            s += 7
        }
    }

    /** Prefixes [m] with its length as a varint. */
    fun delimited(m: ByteArray): ByteArray = W().varint(m.size.toLong()).toBytes() + m

    /**
     * Split [buf] into complete length-prefixed objects. Reads the leading length prefix,
     * cuts out one object, advances past it, and repeats. The second value is how many
     * bytes of [buf] were complete, so the caller can hold back a trailing partial object
     * for the next read.
     */
    fun split(buf: ByteArray): Pair<List<ByteArray>, Int> {
        val parts = mutableListOf<ByteArray>()
        var off = 0
        while (off < buf.size) {
            var len = 0L
            var shift = 0
            var pos = off
            var complete = false
            while (pos < buf.size) {
                if (shift > 63) error("malformed length prefix")
                val c = buf[pos++].toLong() and 0xFF
                len = len or ((c and 0x7F) shl shift)
                if (c < 0x80) { complete = true; break }
                shift += 7
            }
            if (complete && len < 0) error("malformed length prefix")
            // Here off still points at the start of the incomplete object, so the returned count
            // leaves it out.
            if (!complete || len > (buf.size - pos).toLong()) break // partial trailing object
            off = len.toInt() + pos
            parts.add(buf.copyOfRange(pos, off))
        }
        return parts to off
    }

    /**
     * Builds protobuf messages. Setters return `this` for chaining; zero values,
     * `false` and empty strings are not written.
     */
    class W {

        private val buffer = ByteArrayOutputStream()

        fun varint(v: Long): W {
            var x = v
            // Low seven bits go first, each byte flagged 0x80 while more follow. For example, 300
            // is written as 0xAC 0x02. Negative values take ten bytes because ushr shifts in
            // zeros.
            while ((x and 0x7FL.inv()) != 0L) { buffer.write(((x and 0x7FL) or 0x80L).toInt()); x = x ushr 7 }
            buffer.write(x.toInt())
            return this
        }

        /**
         * For example, field 2 with wire type 2 gives the tag byte 0x12.
         */
        private fun tag(f: Int, wt: Int) = varint(((f shl 3) or wt).toLong())
        fun u(f: Int, v: Long): W { if (v != 0L) { tag(f, 0); varint(v) }; return this }
        fun b(f: Int, v: Boolean): W = if (v) u(f, 1) else this

        /** A length-delimited field (length-prefixed payload). */
        fun bytes(f: Int, v: ByteArray): W { tag(f, 2); varint(v.size.toLong()); buffer.write(v); return this }
        fun str(f: Int, v: String): W = if (v.isEmpty()) this else bytes(f, v.toByteArray(Charsets.UTF_8))
        fun msg(f: Int, m: W): W = bytes(f, m.toBytes())

        fun toBytes(): ByteArray = buffer.toByteArray()
    }
}
