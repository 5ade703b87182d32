package network.hone.app.engage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import java.io.File
import network.hone.app.MainActivity
import network.hone.app.R
import network.hone.app.birds.Birds
import org.json.JSONObject

/**
 * Local engagement: a persistent life list plus lightweight notification triggers
 * (first bird, milestones, first in area). Everything is "heard here" — local confidence.
 */
object Engagement {
    const val LIFE_MIN = 0.70f               // a "life bird" only counts at an audible confidence

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_engage", Context.MODE_PRIVATE)

    fun digestEnabled(ctx: Context) = prefs(ctx).getBoolean("digest", true)
    fun setDigest(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("digest", on).apply()

    /** Life list as (latin, firstHeardMs), oldest first. */
    @Synchronized fun lifeList(ctx: Context): List<Pair<String, Long>> {
        // Unreadable stored JSON yields an empty list rather than an exception.
        val j = runCatching { JSONObject(prefs(ctx).getString("life", "{}")!!) }.getOrDefault(JSONObject())
        return j.keys().asSequence().map { it to j.getLong(it) }.sortedBy { it.second }.toList()
    }

    /** Common name where we have it (English lookup, else latin). */
    fun displayName(ctx: Context, latin: String): String {
        val en = runCatching { Birds.english(ctx, latin) }.getOrNull()
        return en ?: latin
    }

    /**
     * Record a confident detection. A new life bird is stored with its first-heard time;
     * the first-bird and milestone notifications are posted from here.
     */
    @Synchronized fun onDetection(ctx: Context, latin: String, tMs: Long, conf: Float = 1f) {
        if (conf < LIFE_MIN) return
        val sp = prefs(ctx)
        val j = runCatching { JSONObject(sp.getString("life", "{}")!!) }.getOrDefault(JSONObject())
        // A repeat sighting returns here, so the stored time stays the first time the bird was
        // heard.
        if (j.has(latin)) return                       // not a new life bird
        j.put(latin, tMs)
        sp.edit().putString("life", j.toString()).apply()
        val total = j.length()
        when {
            // "first_done" outlives the life list, so the first-bird notice fires at most once per
            // install. A later total of 1 posts nothing, since 1 is not a milestone.
            total == 1 && !sp.getBoolean("first_done", false) -> {
                sp.edit().putBoolean("first_done", true).apply()
                val name = displayName(ctx, latin)
                val time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(tMs))
                notify(ctx, 2001, ctx.getString(R.string.nt_first_bird, name, time))
            }
            // Each call adds at most one species, so the total passes every milestone exactly,
            // e.g. the 10th new bird posts "10".
            total in MILESTONES -> notify(ctx, 2002, ctx.getString(R.string.nt_milestone, total))
        }
    }

    private val MILESTONES = setOf(5, 10, 25, 50, 100)

    /** True once this species has been flagged as new for the area. */
    @Synchronized fun wasFirstInArea(ctx: Context, latin: String): Boolean =
        prefs(ctx).getBoolean("area_$latin", false)

    fun firstInArea(ctx: Context, latin: String) {
        val sp = prefs(ctx)
        val k = "area_$latin"
        if (sp.getBoolean(k, false)) return
        sp.edit().putBoolean(k, true).apply()
        val name = displayName(ctx, latin)
        // Ids fall in 2003..2258, clear of 2001 and 2002; two species whose hashes share the low
        // byte reuse an id, so the later notification replaces the earlier one.
        notify(ctx, 2003 + (latin.hashCode() and 0xff), ctx.getString(R.string.nt_first_area, name))
    }

    /** Post a generic local notification. */
    fun notify(ctx: Context, id: Int, text: String) {
        // Below API 33 posting needs no runtime permission.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.nt_channel),
            NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        nm.notify(id, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("HONE").setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open).setAutoCancel(true).build())
    }

    private const val CHANNEL = "hone_birds"

    /** Detections since `sinceMs` across the local node + stations, as (time, name, confidence). */
    fun detections(ctx: Context, sinceMs: Long): List<Triple<Long, String, Float>> {
        val files = mutableListOf(File(ctx.filesDir, "hone-node/sound/detections.jsonl"))
        // listFiles returns null when "stations" is absent, leaving only the local node file.
        File(ctx.filesDir, "stations").listFiles()?.filter { it.isDirectory }
            ?.mapTo(files) { File(it, "detections.jsonl") }
        val out = mutableListOf<Triple<Long, String, Float>>()
        for (f in files) if (f.exists()) f.forEachLine { line ->
            val o = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
            val t = o.optLong("t")
            // Confidence is stored as a percentage, so 85 becomes 0.85f; a line without "conf"
            // reads as 0.
            if (t >= sinceMs) out += Triple(t, o.optString("name"), (o.optDouble("conf", 0.0) / 100).toFloat())
        }
        return out
    }

    /** Schedule the ~07:30 daily digest (idempotent — KEEP an existing schedule). */
    fun scheduleDigest(ctx: Context) {
        val now = java.util.Calendar.getInstance()
        val target = (now.clone() as java.util.Calendar).apply {
            set(java.util.Calendar.HOUR_OF_DAY, 7); set(java.util.Calendar.MINUTE, 30); set(java.util.Calendar.SECOND, 0)
        }
        // After 07:30 the target moves to tomorrow, e.g. at 09:00 the delay is 22.5 hours.
        if (target.before(now)) target.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val delay = target.timeInMillis - now.timeInMillis
        val req = androidx.work.PeriodicWorkRequestBuilder<DigestWorker>(1, java.util.concurrent.TimeUnit.DAYS)
            .setInitialDelay(delay, java.util.concurrent.TimeUnit.MILLISECONDS).build()
        // With KEEP, an already scheduled digest keeps its original timing and this delay is
        // dropped.
        androidx.work.WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "hone-digest", androidx.work.ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
