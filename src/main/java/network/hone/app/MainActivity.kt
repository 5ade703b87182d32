package network.hone.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.fragment.app.FragmentActivity
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.telemetry.StatusWorker
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.HoneApp
import network.hone.app.ui.theme.HoneTheme
import network.hone.app.update.UpdateBanner

/**
 * The app's one activity. A FragmentActivity, since the vault and biometric prompts need one.
 * Starts, once per process, what runs beside the screens: the crash record, the 15-minute status
 * round and the Flipper announce scanner (it returns at once without the Bluetooth permission).
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telemetry.installCrashHandler(this)
        StatusWorker.schedule(this)
        HoneAnnounceScanner.start(this)
        setContent { HoneTheme { Column { UpdateBanner(); HoneApp() } } }
    }
}
