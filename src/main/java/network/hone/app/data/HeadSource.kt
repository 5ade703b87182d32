package network.hone.app.data

/** One place the app reads a key's HEAD. */
interface HeadSource {
    /**
     * Callers can tell a hail without a head from no answer by the result.
     */
    fun fetch(key: String): HeadFetch
}
