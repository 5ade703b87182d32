package uniffi.hone_miner

// Callback that completes a foreign future with an f32 result.
internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    /**
     * callbackData identifies which pending future this f32 result completes.
     */
    fun callback(callbackData: kotlin.Long, result: UniffiForeignFutureStructF32.UniffiByValue,)
}
