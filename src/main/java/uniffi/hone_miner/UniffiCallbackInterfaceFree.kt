package uniffi.hone_miner

import com.sun.jna.Callback

// JNA callback invoked to free a foreign callback interface handle.
interface UniffiCallbackInterfaceFree : Callback {
    /**
     * Receives the handle of the foreign object that should be released.
     */
    fun callback(handle: Long)
}
