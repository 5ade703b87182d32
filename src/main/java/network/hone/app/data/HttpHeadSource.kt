package network.hone.app.data

import org.json.JSONObject

/**
 * HTTP implementation of [HeadSource] over the node's `/api/device/{key}/head` route.
 *
 * A 4xx response maps to [HeadFetch.Legacy], a failed request or any other non-2xx status to
 * [HeadFetch.Unreachable], and a 2xx body is parsed by [parse].
 */
class HttpHeadSource(
    /** Fetch `path`; returns (HTTP status, body) or null on failure. */
    private val get: (path: String) -> Pair<Int, String?>?,
) : HeadSource {

    override fun fetch(key: String): HeadFetch {
        val (status, body) = get("/api/device/${pathEncode(key)}/head")
            ?: return HeadFetch.Unreachable
        return when (status) {
            in 400..499 -> HeadFetch.Legacy
            in 200..299 -> if (body != null) parse(body) else HeadFetch.Unreachable
            else -> HeadFetch.Unreachable // 5xx etc.
        }
    }

    companion object {
        /** Parse the `/api/device/{key}/head` JSON body into a [HeadFetch]. */
        fun parse(body: String): HeadFetch {
            // Malformed JSON counts as Unreachable, not Legacy.
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return HeadFetch.Unreachable
            // A missing or false `active` flag is treated as a legacy node.
            if (!json.optBoolean("active", false)) return HeadFetch.Legacy
            val head = json.optJSONObject("head") ?: return HeadFetch.Active(null)
            val hash = head.optString("head_hash")
            // A head lacking `seq` or a non-empty `head_hash` still reports an active node, just
            // without a head.
            if (!head.has("seq") || hash.isEmpty()) return HeadFetch.Active(null)
            return HeadFetch.Active(
                DeviceLog.Head(
                    head.getLong("seq"),
                    hash.lowercase(),
                ),
            )
        }

        /** Percent-encode a path segment, keeping ASCII letters, digits and `-._~@` as they are. */
        fun pathEncode(s: String): String = buildString {
            for (b in s.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xFF
                // Every byte of a multi-byte UTF-8 character is 0x80 or above, so it is always
                // escaped, e.g. "é" becomes "%C3%A9".
                val unreserved = (c in 0x61..0x7A) || (c in 0x41..0x5A) || (c in 0x30..0x39) ||
                    c.toChar() in "-._~@"
                if (unreserved) append(c.toChar()) else append("%%%02X".format(c))
            }
        }
    }
}
