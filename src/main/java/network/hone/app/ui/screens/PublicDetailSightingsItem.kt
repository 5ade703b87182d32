/*
 * Shows a bold medium title with how many sightings the given array holds, counting a null array
 * as zero, as one item of a lazy list.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray

class PublicDetailSightingsItem(
    private val sightings: JSONArray?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "Sightings: ${sightings?.length() ?: 0}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
