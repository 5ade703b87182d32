/*
 * register pairs an object with a cleanup Runnable and returns a Cleanable handle.
 */
package uniffi.hone_miner

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}
