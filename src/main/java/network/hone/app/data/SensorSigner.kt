package network.hone.app.data

/** Signs a sensor message with a device or owner key (Ed25519, raw 64-byte signature). */
fun interface SensorSigner {
    fun sign(message: ByteArray): ByteArray
}
