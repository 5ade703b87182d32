package network.hone.app.data

/** Device signing identity: the Ed25519 public key (hex) and the signer that uses it. */
data class DeviceSensorIdentity(
    val publicKeyHex: String,
    val signer: SensorSigner,
) {
    init {
        // 64 hex characters encode 32 bytes; either letter case passes.
        require(publicKeyHex.length == 64 && publicKeyHex.all { it in "0123456789abcdefABCDEF" }) {
            "device Ed25519 public key must be 32-byte hex"
        }
    }
}
