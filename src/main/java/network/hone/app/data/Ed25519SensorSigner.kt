/*
 * Signs message bytes with an Ed25519 private key, using a new JCA Signature object for each call.
 */
package network.hone.app.data

import java.security.PrivateKey
import java.security.Signature

class Ed25519SensorSigner(
    private val privateKey: PrivateKey,
) : SensorSigner {
    override fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            // Because each call builds its own instance, no signing state is carried between
            // messages.
            initSign(privateKey)
            update(message)
            sign()
        }
}
