package network.hone.app.ui

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/**
 * Which experience the app shows: everyday (OrniGo, the default) or Hone mode, and whether Hone
 * mode draws light. Kept in SharedPreferences; [version] is bumped after a change so composables
 * that key on it read the mode again.
 */
object AppMode {
    val version = mutableIntStateOf(0)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_mode", Context.MODE_PRIVATE)

    fun hone(ctx: Context): Boolean = prefs(ctx).getBoolean("hone", false)

    /** Hone mode's light theme; on until turned off. */
    fun light(ctx: Context): Boolean = prefs(ctx).getBoolean("light", true)

    fun setHone(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("hone", on).apply() }

    fun setLight(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("light", on).apply() }
}
