/*
 * Builds a lazy list header row for photos, with a title followed by an Import button and a Take
 * button. Neither button handles its own result. Import passes an image-only picker request to the
 * launcher it was given. Take only sets the shared camera flag to true. The caller that owns both
 * must handle the picked Uri, react to the flag and reset it.
 */
package network.hone.app.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class YourPhotosItem(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val cameraState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight of 1f lets the title take all spare width, which pushes both buttons to the
        // row's end.
        Text(
          "Your photos",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
          modifier = Modifier.weight(1f),
        )
        OutlinedButton(
          onClick = {
            launcher.launch(
              PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
          },
        ) { Text("Import") }
        Spacer(Modifier.width(6.dp))
        Button(onClick = { cameraState.value = true }) { Text("Take") }
      }
    }
}
