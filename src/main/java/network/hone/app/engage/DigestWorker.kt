package network.hone.app.engage

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.Calendar
import network.hone.app.R
import network.hone.app.account.AccountStore
import network.hone.app.birds.BirdsSync
import org.json.JSONArray

/**
 * The morning digest: a daily summary, plus a once-a-month "rarest bird this month"
 * call-out from the 28th of the month on. Opt-out-able via the digest setting, and
 * silent when there's nothing worth saying.
 */
class DigestWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Returning success when opted out keeps WorkManager from retrying; the profile sync at
        // the end still runs.
        if (!Engagement.digestEnabled(ctx)) { AccountStore.syncProfile(ctx); return Result.success() }

        // Yesterday 07:30 → now: the whole day since the last scheduled ~07:30 run, daytime and
        // overnight listening alike.
        val since = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
            set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30)
        }.timeInMillis
        val conf = 0.70f
        val todays = Engagement.detections(ctx, since).filter { it.third >= conf }
        val species = todays.map { it.second }.toSet()
        val newHere = Engagement.lifeList(ctx).count { it.second >= since }

        if (species.isNotEmpty()) {
            val body = ctx.getString(R.string.nt_digest, species.size, todays.size, newHere)
            Engagement.notify(ctx, 2100, body)
        }

        // Monthly names (from the 28th on, once per month): the least-seen species spotted
        // here so far this month.
        val cal = Calendar.getInstance()
        // Each month gets its own key because MONTH is zero-based and stays below 100. The stored
        // default of 0 never matches a real key.
        val monthKey = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH)
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val prefs = ctx.getSharedPreferences("hone_engage", Context.MODE_PRIVATE)
        // Every month has at least 28 days, so this window opens once per month.
        if (dayOfMonth >= 28 && prefs.getInt("rarest_month", 0) != monthKey) {
            runCatching {
                val monthStart = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val month = Engagement.detections(ctx, monthStart).filter { it.third >= conf }.map { it.second }.toSet()
                val arr = JSONArray(BirdsSync.getJson("/species"))
                val sightings = HashMap<String, Int>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    sightings[o.getString("latin")] = o.getInt("sightings")
                }
                // A species absent from the remote list counts as 0 sightings and so wins.
                month.minByOrNull { sightings[it] ?: 0 }?.let { rarest ->
                    Engagement.notify(ctx, 2101, ctx.getString(R.string.nt_rarest, Engagement.displayName(ctx, rarest)))
                }
                // This is reached only if the fetch and parse succeed, so a failure retries next
                // morning. A month with no detections is still marked done.
                prefs.edit().putInt("rarest_month", monthKey).apply()
            }
        }
        // The morning run also syncs the account profile.
        AccountStore.syncProfile(ctx)
        return Result.success()
    }
}
