// Test-side entry to the server stand-in (StandInServer): starts it once per JVM, seeds the chain
// accounts that only the outside world would hold, and reads the mail outbox. The server class is
// loaded through the system class loader, so every Robolectric sandbox shares one server and one
// redirect; tests call only this object.
package network.hone.standin

object StandIns {
    private val server: Class<*> by lazy {
        runCatching { Class.forName("network.hone.standin.StandInServer", true, ClassLoader.getSystemClassLoader()) }
            .getOrElse { Class.forName("network.hone.standin.StandInServer") }
    }

    /** Starts the stand-in and the redirect (once); returns its port. */
    fun start(): Int = call("start") as Int

    /** A chain account as genesis gives it: balance and public keys (hex). */
    fun account(name: String, hunits: Long, active: String?, posting: String? = null, memo: String? = null) {
        call("account", name, hunits, active, posting, memo)
    }

    /** A sensor enrolled on the chain before the app saw it (a paired Flipper's). */
    fun sensor(id: String, owner: String, pub: String) {
        call("sensor", id, owner, pub)
    }

    /** The last mail the account service sent to [email] (codes are mailed, not shown). */
    fun mail(email: String): String? = call("mail", email) as String?

    /** What the server holds: status by device, upload digests, coverage items, Flipper commits, sightings. */
    fun stored(): org.json.JSONObject = org.json.JSONObject(call("stored") as String)

    private fun call(name: String, vararg args: Any?): Any? =
        server.methods.first { it.name == name && java.lang.reflect.Modifier.isStatic(it.modifiers) }.invoke(null, *args)
}
