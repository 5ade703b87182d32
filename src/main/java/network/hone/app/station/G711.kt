package network.hone.app.station

import kotlin.ranges.coerceAtLeast

/**
 * G.711 companders -- canonical constants. Output is 16-bit PCM scaled to
 * float.
 */
object G711 {
    /** Decode a payload to mono floats in [-1, 1]. L16 honours channel count;
     *  G.711 is mono on the wire. Unknown encoding -> empty. */
    fun decode(encoding: String, payload: ByteArray, channels: Int = 1): FloatArray = when (encoding) {
        "PCMU" -> FloatArray(payload.size) { ulaw(payload[it].toInt() and 0xFF) / 32768f }
        "PCMA" -> FloatArray(payload.size) { alaw(payload[it].toInt() and 0xFF) / 32768f }
        "L16" -> {
            val ch = channels.coerceAtLeast(1)
            // A trailing partial frame is ignored, so 7 bytes of stereo give one frame.
            val frames = payload.size / 2 / ch
            FloatArray(frames) { f ->
                var s = 0f
                for (c in 0 until ch) {
                    val i = (f * ch + c) * 2
                    // L16 is big-endian, high byte first. toShort sign-extends, so 0xFF 0xFE gives
                    // -2.
                    val v = (((payload[i].toInt() shl 8) or (payload[i + 1].toInt() and 0xFF)).toShort())
                    s += v / 32768f
                }
                s / ch
            }
        }
        else -> FloatArray(0)
    }

    /** ITU mu-law -> signed 16-bit. */
    fun ulaw(b: Int): Int {
        // Mu-law bytes are stored inverted. The 0x84 bias is added before the shift and removed
        // after it.
        val u = b.inv() and 0xFF
        val exp = (u shr 4) and 0x07
        val mant = u and 0x0F
        var sample = ((mant shl 3) + 0x84) shl exp
        sample -= 0x84
        return if (u and 0x80 != 0) -sample else sample
    }

    /** ITU A-law -> signed 16-bit. */
    fun alaw(b: Int): Int {
        // A-law inverts the even bits, and a set sign bit means a positive sample.
        val a = b xor 0x55
        var t = (a and 0x0F) shl 4
        val seg = (a and 0x70) shr 4
        t = when (seg) {
            0 -> t + 8
            1 -> t + 0x108
            else -> (t + 0x108) shl (seg - 1)
        }
        return if (a and 0x80 != 0) t else -t
    }
}
