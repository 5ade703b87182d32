package network.hone.app.fw

import java.io.Closeable

import kotlinx.coroutines.channels.Channel

/** A byte pipe to the Flipper. */
interface FlipperTransport : Closeable {
    /** Incoming bytes from the device. */
    val incoming: Channel<ByteArray>

    /** Max payload bytes the link can carry per send. */
    val chunk: Int

    /** Write bytes to the device. */
    suspend fun send(b: ByteArray)

    /**
     * Identifies this link; the interface places no format rule on it.
     */
    val name: String
}
