package network.hone.app.station

import android.content.Context
import android.util.Log
import network.hone.app.sound.Perch
import java.util.concurrent.ArrayBlockingQueue

/**
 * Runs station analysis on a single background worker that owns one Perch.
 * Frames pass through a bounded queue; when it is full, the oldest frame is
 * dropped and its pipeline is told via busyDropped().
 */
object StationAnalyzer {
    @Volatile private var perch: Perch? = null
    @Volatile private var worker: Thread? = null
    private val queue = ArrayBlockingQueue<Pair<StationPipeline, FloatArray>>(3)

    fun submit(ctx: Context, p: StationPipeline, frame: FloatArray) {
        ensure(ctx)
        // The queue holds at most 3 frames. Other callers can refill it between poll and offer, so
        // this loops until the new frame fits.
        while (!queue.offer(p to frame)) {
            queue.poll()?.first?.busyDropped()
        }
    }

    /**
     * Synchronized so that concurrent submits start at most one worker.
     */
    @Synchronized private fun ensure(ctx: Context) {
        val t = worker
        if (t != null && t.isAlive) return
        worker = Thread({
            try {
                // The Perch is built on the worker thread and kept across worker restarts until
                // stop() closes it.
                val p = perch ?: Perch(ctx.applicationContext).also { perch = it }
                // stop() clears worker before it interrupts, so this worker ends after its frame
                // even when the interrupt was swallowed inside analyze.
                while (worker === Thread.currentThread()) {
                    // take() blocks. An interrupt from stop() throws InterruptedException here and
                    // ends the loop.
                    val (target, frame) = queue.take()
                    // Any failure from a single frame is logged and skipped so the only worker
                    // keeps running.
                    try { target.analyze(p, frame) }
                    catch (t: Throwable) {
                        Log.w("HoneStation", "analyze: ${t.javaClass.simpleName}")
                    }
                }
            } catch (_: InterruptedException) { /* shutdown */ }
        }, "hone-station-perch").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
        // Started once assigned, so the worker finds itself in worker.
        worker?.start()
    }

    /** Stops the worker, drops queued frames and closes the Perch. */
    @Synchronized fun stop() {
        val t = worker
        worker = null
        t?.interrupt()
        // The worker may be inside analyze: the Perch is closed only once it has ended.
        t?.join()
        queue.clear()
        perch?.close()
        perch = null
    }
}
