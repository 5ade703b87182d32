/*
 * Steps of a flow: a form, work in progress, a plan review, a hash with status, or failure.
 */
package network.hone.app.ui.screens

sealed class Step {
    data object Form : Step()

    data class Working(val text: String) : Step()

    data class Review(val plan: Plan) : Step()

    data class Status(
        val hash: String,
        val status: String,
        val reason: String?,
    ) : Step()

    data class Failed(val reason: String) : Step()
}
