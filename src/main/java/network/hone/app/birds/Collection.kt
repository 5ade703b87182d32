package network.hone.app.birds

import android.content.Context
import network.hone.app.engage.Engagement

/**
 * Card levels derived from data the app already collects, plus the local
 * catch count.
 */
object Collection {

    enum class Shiny { PHOTO, SECOND_LISTENER, FIRST_IN_BLOCK }

    data class Card(
        /** 0 no nearby data · 1 regular here · 2 around, not regular · 3 not around. */
        val pips: Int,
        val shiny: Shiny?,
        val caught: Int,
    )

    /** Builds the card for one species from nearby rows, own photos and catches. */
    fun card(ctx: Context, latin: String, around: List<BirdsSync.Around>?): Card {
        val a = around?.find { it.latin == latin }
        /**
         * A null list means no nearby data at all, but an empty list gives every species 3.
         */
        val pips = when {
            around == null -> 0      // no nearby data
            a == null -> 3           // not in the nearby rows
            a.status == "Regular here" -> 1
            else -> 2
        }
        val photo = Birds.myPhotos(ctx, latin).any { it.status != "refused" }
        /**
         * Only one shiny per card. A photo that wasn't rejected beats a second listener, which
         * beats first in block.
         */
        val shiny = when {
            photo -> Shiny.PHOTO
            a != null && a.listeners >= 2 -> Shiny.SECOND_LISTENER
            Engagement.wasFirstInArea(ctx, latin) -> Shiny.FIRST_IN_BLOCK
            else -> null
        }
        return Card(pips, shiny, Catches.count(ctx, latin))
    }

    /** Heard counts for the last 12 weeks, oldest week first. */
    fun weeks(history: List<Heard>, now: Long = System.currentTimeMillis()): IntArray {
        val counts = IntArray(12)
        for (h in history) {
            // 604_800_000 ms is one week. A detection 8 days old gives week 1 and lands in
            // counts[10]. Truncation toward zero puts times under a week ahead of now in week 0;
            // anything 12 or more weeks old is dropped.
            val week = ((now - h.t) / 604_800_000L).toInt()
            if (week >= 0 && week < 12) counts[11 - week]++
        }
        return counts
    }
}
