package uniffi.hone_miner

// Callback that completes a foreign future with an i16 result.
internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    /**
     * callbackData identifies which pending future this i16 result completes.
     */
    fun callback(callbackData: kotlin.Long, result: UniffiForeignFutureStructI16.UniffiByValue,)
}
