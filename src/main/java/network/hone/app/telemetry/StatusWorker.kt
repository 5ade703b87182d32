package network.hone.app.telemetry

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import network.hone.app.birds.BirdChainSubmitter
import network.hone.app.birds.BirdsSync
import network.hone.app.home.HomeState
import network.hone.app.raw.RawUploader
import network.hone.app.station.StationService
import network.hone.app.station.StationSync

/**
 * Periodic background worker.
 *
 * Every 15 minutes — while online — it does, in order:
 *  1. Refresh the home state.
 *  2. Send any pending device status.
 *  3. Sync birds.
 *  4. Flush queued stations and (re)start the station service.
 *  5. Flush raw readings, coverage observations, bird chain submissions and
 *     Flipper publications.
 */
class StatusWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Steps run one after another in a single pass. A slow step delays the steps after it, while a
     * throwing step only skips itself.
     */
    override suspend fun doWork(): Result {
        // Each step is independently guarded: one failing step must not stop the
        // rest, and no throw escapes.
        runCatching { HomeState.tick(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker home", it) }
        runCatching { DeviceStatus.maybeSend(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker status", it) }
        runCatching { BirdsSync.syncNow(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker birds", it) }
        // Ship queued station pins; restart the station service if it isn't running.
        runCatching { StationSync.maybeFlush(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker stations", it) }
        runCatching { StationService.start(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker station service", it) }
        runCatching { RawUploader.maybeFlush(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker raw", it) }
        runCatching { CoverageSubmitter.maybeFlush(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker coverage", it) }
        runCatching { BirdChainSubmitter.maybeFlush(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker bird chain", it) }
        runCatching { FlipperPublisher.maybeFlush(applicationContext) }.onFailure { Telemetry.error(applicationContext, "worker flipper", it) }
        // Always report success so WorkManager never retries doWork().
        return Result.success()
    }

    companion object {
        /**
         * This is the unique-work key. KEEP only matches work enqueued under this exact name, so
         * renaming it would leave the old periodic chain running beside a new one.
         */
        private const val WORK = "hone-status"

        /** Schedule the periodic status worker once; safe to call any time. */
        fun schedule(ctx: Context) {
            // 15 minutes is WorkManager's minimum periodic interval. Under the CONNECTED
            // constraint a due run waits until a network is available instead of running offline.
            val req = PeriodicWorkRequest.Builder(StatusWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP: don't reset the 15-min phase on every call.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
