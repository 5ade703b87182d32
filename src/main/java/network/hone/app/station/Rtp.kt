/*
 * Unpacks RTP packets and the AAC audio they carry. payload strips the fixed header, CSRC list,
 * extension and padding, and returns the payload with its timestamp and marker bit. aacUnits
 * splits such a payload into access units, reading each size field with bits. aacConfig separately
 * reads sample rate and channel count from a hex config string.
 */
package network.hone.app.station

/**
 * RTP payload unpacking (RFC 3640 AAC-hbr).
 */
object Rtp {

    /** One RTP packet → (payload, timestamp, marker), or null if too short/malformed. */
    fun payload(packet: ByteArray): Triple<ByteArray, Long, Boolean>? {
        if (packet.size < 12) return null
        if ((packet[0].toInt() and 0xC0) != 0x80) return null   // version != 2
        val cc = packet[0].toInt() and 0x0F
        val hasExtension = (packet[0].toInt() and 0x10) != 0
        val hasPadding = (packet[0].toInt() and 0x20) != 0
        val marker = (packet[1].toInt() and 0x80) != 0
        val timestamp = ((packet[4].toLong() and 0xFF) shl 24) or
            ((packet[5].toLong() and 0xFF) shl 16) or
            ((packet[6].toLong() and 0xFF) shl 8) or (packet[7].toLong() and 0xFF)
        // The fixed header is 12 bytes plus 4 per CSRC entry, so cc=2 puts the payload at offset
        // 20.
        var offset = 12 + cc * 4
        if (hasExtension) {
            if (packet.size < offset + 4) return null
            val extLen = ((packet[offset + 2].toInt() and 0xFF) shl 8) or
                (packet[offset + 3].toInt() and 0xFF)
            // The extension length counts 32-bit words after the 4-byte extension header.
            offset += 4 + extLen * 4
        }
        var end = packet.size
        // The last byte holds the padding count, which includes that byte itself.
        if (hasPadding) end -= (packet[packet.size - 1].toInt() and 0xFF)
        if (offset > end) return null
        return Triple(packet.copyOfRange(offset, end), timestamp, marker)
    }

    /**
     * RFC 3640 AAC-hbr AU-headers → raw AU payloads. Defaults are a 13-bit size and a
     * 3-bit index. Indices are ignored; units are taken in header order.
     */
    fun aacUnits(payload: ByteArray, sizeLength: Int = 13, indexLength: Int = 3): List<ByteArray> {
        if (payload.size < 2) return emptyList()
        val headerBits = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        val auHeaderSize = sizeLength + indexLength
        if (auHeaderSize <= 0 || headerBits == 0) return emptyList()
        // AU data begins after the 2-byte length field and the header bits rounded up to whole
        // bytes, so 16 header bits give offset 4.
        var dataOffset = 2 + (headerBits + 7) / 8
        // With the defaults each header is 16 bits, so 32 header bits mean two units.
        val headers = headerBits / auHeaderSize
        val out = ArrayList<ByteArray>()
        var pos = 16                          // after 2-byte header-length prefix
        for (i in 0 until headers) {
            val needed = (pos + sizeLength + 7) / 8
            if (needed > payload.size) break
            val size = bits(payload, pos, sizeLength)
            pos += auHeaderSize
            // Reading stops at the first zero-size or overrunning unit, and units already read are
            // kept.
            if (size <= 0 || dataOffset + size > payload.size) break
            out += payload.copyOfRange(dataOffset, dataOffset + size)
            dataOffset += size
        }
        return out
    }

    private fun bits(b: ByteArray, start: Int, n: Int): Int {
        var value = 0
        for (i in 0 until n) {
            val absolute = start + i
            // Bits are taken most significant first within each byte.
            value = (value shl 1) or ((b[absolute / 8].toInt() shr (7 - absolute % 8)) and 1)
        }
        return value
    }

    private val aacRates = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000, 7350,
    )

    /** AudioSpecificConfig hex → (sampleRate, channelCount). */
    fun aacConfig(hex: String): Pair<Int, Int>? = runCatching {
        // Non-hex input throws here, and runCatching turns that into null.
        val b = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (b.size < 2) return null
        // The 4-bit frequency index spans the low 3 bits of byte 0 and the top bit of byte 1.
        val freqIdx = ((b[0].toInt() and 0x07) shl 1) or ((b[1].toInt() and 0x80) shr 7)
        val channels = (b[1].toInt() and 0x78) shr 3
        val rate = aacRates.getOrNull(freqIdx) ?: return null
        // A channel configuration of 0 is reported as 1.
        rate to channels.coerceAtLeast(1)
    }.getOrNull()
}
