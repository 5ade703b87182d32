package network.hone.app.birds

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields
import network.hone.app.R
import network.hone.app.sightings.Cells
import org.json.JSONObject

/** The Today tab, computed from the report and label journals kept on the device. */
object Today {
    /**
     * Window numbers count 15-minute blocks from the epoch, so window 4 starts 3,600,000 ms in, at
     * 01:00 UTC.
     */
    private const val WINDOW_MS = 15 * 60 * 1000L
    const val STREAK_SEC = 600 // a kept day is ten minutes listened

    private fun day(t: Long, z: ZoneId): LocalDate = Instant.ofEpochMilli(t).atZone(z).toLocalDate()

    fun compute(ctx: Context): TodayStats {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val sound = File(ctx.filesDir, "hone-node/sound")

        // Listening time per day, from the reports we hold (one line per 15-minute window)
        val sec = HashMap<LocalDate, Int>()
        var morningSec = 0
        // A missing file means no listening time; lines that fail to parse are skipped.
        File(sound, "reports.jsonl").takeIf { it.exists() }?.forEachLine { l ->
            runCatching {
                val o = JSONObject(l)
                val w = o.getLong("window")
                val d = day(w * WINDOW_MS, zone)
                sec[d] = (sec[d] ?: 0) + o.optInt("listen_seconds")
                // This is judged by the window's start hour, so it covers 05:00 to 06:59 local.
                // These seconds are counted twice toward energy.
                if (Instant.ofEpochMilli(w * WINDOW_MS).atZone(zone).hour in 5..6) morningSec += o.optInt("listen_seconds")
            }
        }

        val heardAll = Birds.heard(ctx).filter { Birds.counts(ctx, it) }
        val firstSeen = HashMap<String, Long>()
        // This keeps the earliest time each name was ever heard.
        heardAll.forEach { h -> firstSeen[h.name] = minOf(firstSeen[h.name] ?: Long.MAX_VALUE, h.t) }
        val todayHeard = heardAll.filter { day(it.t, zone) == today }
        val birdsToday = todayHeard.map { it.name }.toSet()

        // Each name here came from heardAll, so firstSeen always has an entry for it.
        val firstToday = birdsToday.count { day(firstSeen[it]!!, zone) == today }
        // "came back": heard today, and last heard before today more than seven days ago
        val cameBack = birdsToday.count { n ->
            val prior = heardAll.filter { it.name == n && day(it.t, zone) < today }.maxOfOrNull { it.t }
            // A gap of exactly seven days does not count; eight or more does.
            prior != null && java.time.temporal.ChronoUnit.DAYS.between(day(prior, zone), today) > 7
        }

        // Answered labels: all of them, and those given today
        var labelsToday = 0
        var labelCount = 0
        File(sound, "labels.jsonl").takeIf { it.exists() }?.forEachLine {
            // Lines without a readable "at" count neither in the total nor today.
            runCatching { JSONObject(it).getLong("at") }.getOrNull()?.let { t ->
                labelCount++
                if (day(t, zone) == today) labelsToday++
            }
        }

        // Streak: consecutive kept days, with one freeze a week.
        val usedFreezeWeeks = HashSet<Int>()
        // Week 7 of week-based year Y gives Y*100+7. Days in late December can fall in the next
        // year's week.
        fun weekKey(d: LocalDate) = d.get(IsoFields.WEEK_BASED_YEAR) * 100 +
            d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        fun kept(d: LocalDate) = (sec[d] ?: 0) >= STREAK_SEC

        // Walk backwards from today; a missed day may be covered by that week's freeze if the day before was kept
        var streak = 0
        run {
            // An unkept today adds nothing but does not end the streak. The walk starts from
            // yesterday.
            if (kept(today)) streak++
            val painted = HashMap<LocalDate, Char>() // what to paint: 'y' kept, 'f' freeze
            var d = today.minusDays(1)
            var broke = false
            // The cap bounds the loop at about ten years.
            while (!broke && streak <= 3650) {
                when {
                    kept(d) -> { streak++; painted[d] = 'y' }
                    // A freeze never bridges a gap before any kept day has been counted.
                    streak <= 0 -> { broke = true }
                    usedFreezeWeeks.contains(weekKey(d)) -> { broke = true }
                    // A freeze needs a kept day before the gap, so two missed days in a row always
                    // break. A frozen day adds nothing to the streak.
                    kept(d.minusDays(1)) -> { // freeze this gap
                        usedFreezeWeeks.add(weekKey(d)); painted[d] = 'f'
                    }
                    else -> { broke = true }
                }
                if (!broke) d = d.minusDays(1)
            }
            // week row: the seven days ending today, oldest first
            val row = (6 downTo 0).map { i ->
                val dd = today.minusDays(i.toLong())
                // Days before the break are painted only by whether they were kept.
                if (i == 0) (if (kept(today)) 'y' else 't') else (painted[dd] ?: if (kept(dd)) 'y' else 'n')
            }
            val freezeLeft = !usedFreezeWeeks.contains(weekKey(today))
            // Integer division: 599 seconds shows as 9 minutes.
            val listenedMin = (sec[today] ?: 0) / 60
            val goalList = listOf(
                Goal(R.string.orn_goal_listen, listenedMin.coerceAtMost(10), 10, 10),
                Goal(R.string.orn_goal_kinds, birdsToday.size.coerceAtMost(3), 3, 10),
                Goal(R.string.orn_goal_answer, labelsToday.coerceAtMost(1), 1, 5)
            )
            // 1 per five minutes ever listened (first light counts twice), 5 per grid cell heard,
            // 2 per answered label, plus the energy of finished goals
            val cells = heardAll.filter { it.lat != null && it.lon != null }
                .map { Cells.cell(it.lat!!, it.lon!!, 9) ?: "%.3f,%.3f".format(it.lat, it.lon) }.toSet().size
            // For example, 3000 s plus 600 morning s gives 12. Two cells give 10 and three labels
            // give 6, so 28 plus finished goals.
            val energy = (sec.values.sum() + morningSec) / 300 + cells * 5 + labelCount * 2 +
                goalList.filter { it.done }.sumOf { it.energy }
            // This returns from compute, because run is inline.
            return TodayStats(listenedMin, birdsToday.size, firstToday, cameBack, streak, row, freezeLeft, goalList, energy)
        }
    }
}
