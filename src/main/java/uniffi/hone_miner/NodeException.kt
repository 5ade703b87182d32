/*
 * Error hierarchy for node operations with four subclasses. StartFailed and Runtime carry a msg
 * that their message reports prefixed with "msg=". AlreadyRunning and NotRunning report an empty
 * message.
 */
package uniffi.hone_miner

sealed class NodeException: kotlin.Exception() {
    
    class AlreadyRunning() : NodeException() {
        override val message: kotlin.String
            get() = ""
    }
    
    class NotRunning() : NodeException() {
        override val message: kotlin.String
            get() = ""
    }
    
    class StartFailed(val msg: kotlin.String) : NodeException() {
        override val message: kotlin.String
            get() = "msg=" + msg
    }
    
    class Runtime(val msg: kotlin.String) : NodeException() {
        override val message: kotlin.String
            get() = "msg=" + msg
    }
    
        /**
         * Acts as the error handler for fallible native calls: lift decodes the returned error
         * buffer into the matching subclass through FfiConverterTypeNodeError.
         */
        companion object ErrorHandler : UniffiRustCallStatusErrorHandler<NodeException> {
            override fun lift(error_buf: RustBuffer.ByValue): NodeException = FfiConverterTypeNodeError.lift(error_buf)
        }
    

}
