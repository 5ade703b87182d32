/*
 * JNA structure that pairs a future handle with its free callback, with the field order fixing the
 * native layout. UniffiByValue passes it by value.
 */
package uniffi.hone_miner

import com.sun.jna.Structure

// Structure that keeps track of a foreign future.
@Structure.FieldOrder("handle", "free")
open class UniffiForeignFuture(
    @JvmField var handle: Long = 0.toLong(),
    @JvmField var free: UniffiForeignFutureFree? = null,
) : Structure() {
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle,free), Structure.ByValue

    /**
     * Overwrites both fields with those of other, in place.
     */
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }
}
