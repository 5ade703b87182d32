/*
 * Renders one community photo entry in a lazy list: the index picks a JSON photo object, a
 * remembered PublicDetailBitmapLoader fetches its bitmap off the main thread into produced state,
 * and a caption below shows the account name. The image appears only after decoding succeeds, so
 * until then only the caption is shown.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import network.hone.app.ui.theme.honeTextFaint
import org.json.JSONObject

internal class CommunityPhotoItem(
    private val items: List<JSONObject>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val obj = items[index]
        // Keyed on context and object so the same loader instance survives recomposition, keeping
        // the produceState keys stable instead of restarting the load each time.
        val loader = remember(ctx, obj) { PublicDetailBitmapLoader(ctx, obj) }
        // Starts as null and reruns the loader when the photo id or the loader changes; getString
        // throws if the object has no id.
        val bmp by produceState<Bitmap?>(null, obj.getString("id"), loader)
        Column {
            bmp?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(140.dp).clip(RoundedCornerShape(10.dp)),
                )
            }
            // optString yields an empty string when account is absent, so such photos are
            // captioned anonymous.
            Text(
                obj.optString("account").ifEmpty { "anonymous" },
                style = MaterialTheme.typography.labelSmall,
                color = honeTextFaint,
            )
        }
    }
}
