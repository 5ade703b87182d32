/*
 * Keeps an event-mode end time in private shared preferences. start sets it hours ahead of now,
 * stop writes 0, and active compares it with the current clock.
 */
package network.hone.app.raw

import android.content.Context
import android.content.SharedPreferences

/** Event mode window: "until" is epoch-ms; 0 = inactive. */
object EventMode {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("hone_event", Context.MODE_PRIVATE)
    fun until(c: Context): Long = prefs(c).getLong("until", 0L)
    fun active(c: Context): Boolean = System.currentTimeMillis() < until(c)
    fun start(c: Context, hours: Int) {
        prefs(c).edit().putLong("until", System.currentTimeMillis() + hours * 3_600_000L).apply()
    }
    fun stop(c: Context) { prefs(c).edit().putLong("until", 0L).apply() }
}
