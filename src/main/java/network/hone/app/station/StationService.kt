/*
 * A foreground service that runs one background thread polling every 30 seconds. Each pass reads
 * the enabled stations from StationStore and checks whether the device is plugged in with a Wi-Fi
 * network. If so, it starts or refreshes one StationListener per station under a shared wake lock
 * and Wi-Fi lock; if not, it stops the listeners and releases the locks. The listeners map is
 * shared by the polling thread and onDestroy and is only touched while synchronized on itself. The
 * companion's start launches the service only when a station is enabled, and the loop stops the
 * service once none remain.
 */
package network.hone.app.station

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import network.hone.app.R
import network.hone.app.telemetry.DeviceStatus
import network.hone.app.telemetry.Telemetry

// The always-on listening service. Listens only under station conditions —
// plugged in AND on Wi-Fi — and runs one listener per enabled station,
// re-checking every 30 s.
class StationService : Service() {

    /**
     * Written by the polling thread and cleared by onDestroy on the main thread, so every read and
     * write happens inside synchronized(listeners).
     */
    private val listeners = HashMap<String, StationListener>()  // keyed by station id
    @Volatile
    private var loop: Thread? = null
    /**
     * Both locks are null exactly when not held, and hold() uses null to mean "acquire now".
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        val notif = notif(getString(R.string.nt_station_service))
        // On API 34 and later the foreground type is passed explicitly, and any exception from
        // that call is caught and discarded.
        if (Build.VERSION.SDK_INT >= 34) {
            runCatching {
                startForeground(
                    1002,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            }
        } else {
            @Suppress("DEPRECATION")
            startForeground(1002, notif)
        }
        Telemetry.installCrashHandler(applicationContext)
        // Keeps a single polling thread. A repeated start command reuses a live thread, and only a
        // missing or finished one is replaced.
        if (loop == null || loop?.isAlive != true) {
            loop = Thread({ run() }, "hone-stations").apply {
                // As a daemon thread it does not keep the process from exiting.
                isDaemon = true
                start()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun run() {
        while (!Thread.currentThread().isInterrupted) {
            // Stations are re-read on every pass, so edits take effect within one 30-second
            // interval.
            val stations = StationStore.list(this).filter { it.enabled }
            if (stations.isEmpty()) {
                // All stations deleted/disabled — shut the pipeline off
                stopAll()
                stopSelf()
                break
            }
            val ok = conditionsMet(this)
            synchronized(listeners) {
                // onDestroy interrupts before stopAll takes this lock, so a pass that gets here
                // after it ends instead of starting listeners and locks again.
                if (Thread.currentThread().isInterrupted) return
                if (ok) {
                    hold(true)
                    for (st in stations) {
                        // start() is called on every pass, including on listeners created on
                        // earlier passes.
                        // A listener still holding an older copy of the station is replaced.
                        if (listeners[st.id]?.st != st) listeners.remove(st.id)?.stop()
                        listeners.getOrPut(st.id) {
                            StationListener(applicationContext, st)
                        }.start()
                    }
                    // Stop listeners whose station was disabled or deleted
                    val active = stations.map { it.id }.toSet()
                    (listeners.keys - active).forEach { listeners.remove(it)?.stop() }
                } else {
                    // Paused listeners stay in the map. When conditions return, the same objects
                    // are started again unless their station changed.
                    listeners.values.forEach { it.stop() }
                    hold(false)
                }
            }
            val live = Stations.live.value
            val text = when {
                !ok -> getString(R.string.st_paused)
                else -> {
                    // Stations with no live entry count as 0, and the Long sums are narrowed to
                    // Int for the string format.
                    val total = stations.sumOf { live[it.id]?.birds ?: 0L }.toInt()
                    val dropped = stations.sumOf { live[it.id]?.speechDropped ?: 0L }.toInt()
                    getString(R.string.st_stats, total, dropped)
                }
            }
            getSystemService(NotificationManager::class.java)
                ?.notify(1002, notif(text))
            // Sync failures are logged through Telemetry, so they do not end the loop.
            runCatching { StationSync.maybeFlush(applicationContext) }
                .onFailure { Telemetry.error(applicationContext, "station sync", it) }
            // Report the device's listening status; failures are ignored.
            runCatching { DeviceStatus.maybeSend(applicationContext) }
            try {
                // An interrupt during sleep throws, which clears the interrupt flag, so breaking
                // here is how onDestroy ends a sleeping loop.
                Thread.sleep(30_000)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    // Hold the device awake and Wi-Fi up while actively listening (one
    // shared lock for all stations). Released the moment conditions end.
    private fun hold(on: Boolean) {
        // Each lock is created and acquired only while its field is null. Because it is not
        // reference counted, a single release frees it.
        if (on) {
            if (wifiLock == null) {
                wifiLock = getSystemService(WifiManager::class.java)
                    ?.createWifiLock(
                        if (Build.VERSION.SDK_INT >= 29)
                            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        else
                            @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "hone:station",
                    )?.apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
            if (wake == null) {
                wake = getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hone:station")
                    ?.apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
        } else {
            // A failing release is swallowed so the field is still cleared, and the next
            // hold(true) acquires a fresh lock.
            runCatching { wifiLock?.release() }
            wifiLock = null
            runCatching { wake?.release() }
            wake = null
        }
    }

    /**
     * Can run twice, from the loop and then from onDestroy. The second call finds an empty map and
     * null locks.
     */
    private fun stopAll() {
        synchronized(listeners) {
            listeners.values.forEach { it.stop() }
            listeners.clear()
        }
        StationAnalyzer.stop()
        hold(false)
    }

    override fun onDestroy() {
        // Interrupting before stopAll means a pass already past its sleep sees the flag inside the
        // lock and returns, instead of restarting listeners after they were cleared.
        loop?.interrupt()
        stopAll()
        super.onDestroy()
    }

    private fun notif(text: String): Notification =
        NotificationCompat.Builder(this, "hone_station")
            .setContentTitle(getString(R.string.nt_station_service))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        // Runs on every start command; creating a channel with an existing id does not add a
        // second channel.
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(
                NotificationChannel(
                    "hone_station",
                    ctx.getString(R.string.nt_station_service),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }

        fun charging(ctx: Context): Boolean {
            // Passing a null receiver returns the last sticky battery intent without subscribing.
            // EXTRA_PLUGGED is 0 on battery, and any plug type counts as charging.
            val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            return plugged != 0
        }

        fun onWifi(ctx: Context): Boolean {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
            // Any network with Wi-Fi transport qualifies, whether or not it is the default
            // network.
            return cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }

        // Station conditions: charging AND on Wi-Fi.
        fun conditionsMet(ctx: Context): Boolean = charging(ctx) && onWifi(ctx)

        // Start the foreground service if any station is enabled (the service
        // re-checks conditions itself and goes quiet when they aren't met).
        fun start(ctx: Context) {
            if (StationStore.list(ctx).none { it.enabled }) return
            val i = Intent(ctx, StationService::class.java)
            // If the system refuses the start, the exception is caught and nothing further
            // happens.
            runCatching { ctx.startForegroundService(i) }
        }

        fun stop(ctx: Context) {
            // Stopping the service triggers onDestroy, which interrupts the loop and releases the
            // locks.
            ctx.stopService(Intent(ctx, StationService::class.java))
        }
    }
}
