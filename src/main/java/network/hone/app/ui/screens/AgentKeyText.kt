/*
 * Builds a fixed sentence stating what the agent may do for an account.
 */
package network.hone.app.ui.screens

object AgentKeyText {
    /**
     * Swaps the sample owner for the account, so "x1" gives "x1's own devices".
     */
    fun scope(acct: String): String =
        "Agent can: register and stake on alice's own devices, up to 100 HONE. Agent cannot: send tokens or change keys."
            .replace("alice's", "${acct}'s")
}
