/*
 * Shows a list item button that launches the permission request through the launcher given at
 * construction, choosing which permission by platform version at click time.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button that requests the Bluetooth scan permission (fine location before Android 12).
internal class SensorsBlePermissionItem(private val blePerm: ManagedActivityResultLauncher<String, Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The launcher's boolean result goes to the callback it was registered with; this button
        // only starts the request.
        OutlinedButton(
            onClick = {
                blePerm.launch(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        Manifest.permission.BLUETOOTH_SCAN
                    else Manifest.permission.ACCESS_FINE_LOCATION
                )
            },
            content = { Text("Grant Bluetooth access") },
        )
    }
}
