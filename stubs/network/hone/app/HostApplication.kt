// Stands in for the part of Android that Robolectric leaves out at start: installing the content
// providers the manifest declares (androidx.startup's, which starts WorkManager, and the app's own),
// and the Android Keystore (a fresh stand-in store per application). It also starts the server
// stand-in, so every request the app makes in a test reaches it.
package network.hone.app

import android.app.Application
import android.content.pm.PackageManager
import org.robolectric.Robolectric

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        network.hone.standin.StandIns.start()
        network.hone.standin.AndroidKeyStoreStandIn.install()
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (p in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<android.content.ContentProvider>).create(p)
        }
    }
}
