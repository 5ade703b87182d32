/*
 * Runs block and returns its string; any throwable instead yields "label failed: message", with
 * "null" if the exception has no message.
 */
package network.hone.app.ui.screens

internal suspend fun hardwareGrantRun(label: String, block: () -> String): String =
    runCatching { block() }.getOrElse { "$label failed: ${it.message}" }
