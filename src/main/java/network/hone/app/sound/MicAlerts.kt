package network.hone.app.sound

import android.app.NotificationManager
import android.content.Context
import network.hone.app.engage.Engagement

/** User notices about the phone microphone: listening paused for low battery, or silenced by Android. */
object MicAlerts {
    private const val BATTERY_ID = 2301
    private const val SILENCED_ID = 2302
    @Volatile private var batteryShown = false
    @Volatile private var silencedShown = false

    /** Posts once when the battery pauses listening; withdraws it when charging or recovered. */
    fun battery(ctx: Context, level: Int?, charging: Boolean) {
        val low = level != null && level < SoundSensing.LOW_BATTERY_PCT && !charging
        if (low && !batteryShown) {
            batteryShown = true
            Engagement.notify(ctx, BATTERY_ID, "Battery low ($level%): sound sensing paused until you charge.")
        } else if (!low && batteryShown) {
            batteryShown = false
            cancel(ctx, BATTERY_ID)
        }
    }

    fun silenced(ctx: Context) {
        if (silencedShown) return
        silencedShown = true
        Engagement.notify(ctx, SILENCED_ID, "Microphone silenced by Android: open HONE to resume sound sensing.")
    }

    fun clearSilenced(ctx: Context) {
        silencedShown = false
        cancel(ctx, SILENCED_ID)
    }

    private fun cancel(ctx: Context, id: Int) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(id)
    }
}
