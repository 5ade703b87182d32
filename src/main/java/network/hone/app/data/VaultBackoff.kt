package network.hone.app.data

/** Wait after [fails] wrong vault passwords in a row: none for the first four, then 30 s,
 *  doubling with each further failure up to one hour. */
object VaultBackoff {
    const val FREE_TRIES = 4

    fun delayMs(fails: Int): Long =
        if (fails <= FREE_TRIES) 0L
        else minOf(30_000L shl minOf(fails - FREE_TRIES - 1, 7), 3_600_000L)
}
