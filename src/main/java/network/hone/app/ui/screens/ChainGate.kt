package network.hone.app.ui.screens

/**
 * Three states for a chain-gated feature. [Live] only when the gate answers true,
 * [Off] only when it answers false, [Unknown] when the gate could not be read.
 */
enum class ChainGate { Unknown, Off, Live }
