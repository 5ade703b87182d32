package network.hone.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.sightings.SightingsEngine
import network.hone.app.sound.SoundSensing
import network.hone.app.telemetry.Telemetry

/**
 * The phone's node: a foreground service hosting the sightings engine, the Flipper announce
 * scanner and, when enabled, phone-mic sound sensing.
 */
class NodeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("HONE node")
            .setContentText("Sensing coverage around you")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // The microphone type is only taken with sound sensing on and the grant in place, as
        // Android refuses it otherwise.
        val mic = SoundSensing.isEnabled(this) &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
            (if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        fgsTypes = if (Build.VERSION.SDK_INT >= 29) {
            // Without the microphone type on offer the service still runs for the scans.
            listOf(types, types and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv()).firstOrNull { t ->
                runCatching { startForeground(ID, notif, t) }.isSuccess
            } ?: 0
        } else {
            startForeground(ID, notif); 0
        }
        Telemetry.installCrashHandler(applicationContext)
        if (Telemetry.serviceStartedMs == 0L) Telemetry.serviceStartedMs = System.currentTimeMillis()
        SightingsEngine.start(this)
        HoneAnnounceScanner.start(this)
        SoundSensing.start(this)
        return START_STICKY
    }

    override fun onDestroy() {
        SightingsEngine.stop(this)
        SoundSensing.stop()
        Telemetry.serviceStartedMs = 0L
        fgsTypes = 0
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "hone_node"
        private const val ID = 1001

        /** Foreground-service types the running service holds (0 when stopped). */
        @Volatile var fgsTypes = 0
            private set

        private fun ensureChannel(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "HONE node", NotificationManager.IMPORTANCE_LOW))
        }

        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, NodeService::class.java)) }
        }
    }
}
