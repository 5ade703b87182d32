/*
 * Builds nested messages with Pb's writer, reads their fields back, and splits a stream of
 * delimited frames.
 */
package network.hone.app.fw

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PbTest {
    @Test fun writesReadsAndSplitsDelimitedMessages() {
        val inner = Pb.W().u(1, 7).str(2, "ext/hone")
        val msg = Pb.W().u(1, 300).b(2, true).b(3, false).msg(4, inner).toBytes()
        val fields = Pb.read(msg)
        assertEquals(listOf(300L), fields[1])
        assertEquals(listOf(1L), fields[2])
        // A field written as false reads back as absent, while true reads back as 1.
        assertEquals(null, fields[3])
        val nested = Pb.read(fields[4]!!.single() as ByteArray)
        assertEquals("ext/hone", String(nested[2]!!.single() as ByteArray))

        val a = Pb.delimited(msg); val b = Pb.delimited(byteArrayOf(8, 1))
        // The stream ends with a cut-off copy of b's frame, which split leaves unused.
        val stream = a + b + b.copyOf(2)
        val (parts, used) = Pb.split(stream)
        assertEquals(2, parts.size)
        assertArrayEquals(msg, parts[0])
        assertEquals(a.size + b.size, used)
    }
}
