package uniffi.hone_miner

// Callback that completes a foreign future with an f64 result.
internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    /**
     * callbackData identifies which pending future this f64 result completes.
     */
    fun callback(callbackData: kotlin.Long, result: UniffiForeignFutureStructF64.UniffiByValue,)
}
