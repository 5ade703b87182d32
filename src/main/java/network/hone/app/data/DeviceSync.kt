/*
 * Lazily builds one shared FileDeviceLogStore and caches DeviceSyncEngine instances on top of it:
 * a default engine that fetches through ChainHttp, and one engine per node base URL that fetches
 * through the local HTTP helper. Every engine shares the same store and an alerter that logs,
 * reports to Telemetry and posts a per-key notification. Re-anchoring runs on the default engine,
 * then invalidates the key in each per-node engine and clears its notification. The two lazy
 * fields use double-checked locking on this object, and the per-node map is touched only while
 * holding that lock.
 */
package network.hone.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import network.hone.app.MainActivity
import network.hone.app.telemetry.Telemetry

/** Process-wide holder for the device-history machinery and the history-mismatch alert. */
object DeviceSync {
    private const val TAG = "HoneDeviceSync"
    private const val CHANNEL = "hone_device_history"
    private const val NOTIFY_ID = 7311

    @Volatile private var store: FileDeviceLogStore? = null
    @Volatile private var publicEngine: DeviceSyncEngine? = null
    /**
     * A plain HashMap, so every read and write happens under synchronized(this).
     */
    private val byNode = HashMap<String, DeviceSyncEngine>()

    fun store(ctx: Context): FileDeviceLogStore =
        store ?: synchronized(this) {
            // The second null check inside the lock means two racing callers end up with one
            // store, rooted at filesDir/hone-node/devlog.
            store ?: FileDeviceLogStore(File(ctx.applicationContext.filesDir, "hone-node/devlog"))
                .also { store = it }
        }

    fun engine(ctx: Context): DeviceSyncEngine =
        publicEngine ?: synchronized(this) {
            publicEngine ?: DeviceSyncEngine(store(ctx), HttpHeadSource { ChainHttp.getWithCode(it) }, alerter(ctx))
                .also { publicEngine = it }
        }

    /** Engine for an arbitrary base URL, cached per URL (trailing slashes ignored). */
    fun engine(ctx: Context, nodeUrl: String): DeviceSyncEngine = synchronized(this) {
        val base = nodeUrl.trimEnd('/')
        byNode[base] ?: DeviceSyncEngine(
            store(ctx), HttpHeadSource { path -> getWithCode("$base$path") }, alerter(ctx),
        ).also { byNode[base] = it }
    }

    /** Paused DeviceLog keys with their reasons. */
    fun paused(ctx: Context): Map<String, String> =
        store(ctx).all().filterValues { it.paused }.mapValues { it.value.reason }

    /** Re-anchors [key]; on success invalidates it in every per-node engine and clears its notification. */
    fun reanchor(ctx: Context, key: String): Boolean {
        val done = engine(ctx).reanchor(key)
        // Only the per-node engines are invalidated here; the default engine performed the
        // re-anchor itself.
        if (done) synchronized(this) { byNode.values.forEach { it.invalidate(key) } }
        if (done) cancel(ctx, key)
        return done
    }

    private fun alerter(ctx: Context): (String, String) -> Unit {
        val app = ctx.applicationContext
        return { key, reason ->
            Log.w(TAG, "history mismatch for $key: $reason")
            // Wrapped so a Telemetry failure cannot stop the notification below.
            runCatching { Telemetry.skipped(app, "device_history", "$key: $reason") }
            notifyMismatch(app, key)
        }
    }

    /**
     * High-importance notification: submissions for [key] are paused until the user
     * re-anchors in Settings.
     */
    fun notifyMismatch(ctx: Context, key: String) {
        // On API 33 and later without the notification permission this returns silently, leaving
        // only the log line and telemetry.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every alert; creating a channel whose id already exists does not add a second
        // channel.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Device history", NotificationManager.IMPORTANCE_HIGH),
        )
        // Using the key's hash as the request code keeps each key's PendingIntent separate.
        val open = PendingIntent.getActivity(
            ctx, key.hashCode(),
            // SINGLE_TOP delivers the tap to onNewIntent of a running instance instead of relaunching it.
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
            ),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Tagging with the key under the fixed id gives one notification per key: a repeat alert
        // replaces it, and cancel(key) removes only that key's notification.
        mgr.notify(
            key, NOTIFY_ID,
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("HONE: $key paused")
                .setContentText(MISMATCH_TEXT)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$MISMATCH_TEXT\n\nSettings → Device history → Re-anchor, once you are sure this is the only copy."))
                .setContentIntent(open)
                .setAutoCancel(false)
                .build(),
        )
    }

    fun cancel(ctx: Context, key: String) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(key, NOTIFY_ID)
    }

    const val MISMATCH_TEXT =
        "This device's history doesn't match the chain — it may have been restored or copied. Submissions paused."

    /**
     * Returns the status code, plus the body only for 2xx responses; any exception, such as a
     * malformed URL or a timeout, yields null. For example, a 404 gives (404, null).
     */
    private fun getWithCode(url: String): Pair<Int, String?>? = runCatching {
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 10_000
        try {
            val code = conn.responseCode
            code to (if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null)
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
