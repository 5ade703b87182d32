/*
 * Loads a photo's bitmap for produceState by fetching the bytes for the object's url through
 * BirdsSync on the IO dispatcher and decoding them.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.birds.BirdsSync
import org.json.JSONObject

internal class PublicDetailBitmapLoader(
    private val ctx: Context,
    private val photo: JSONObject,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Bitmap?>) {
        scope.value = withContext(Dispatchers.IO) {
            // Any exception, such as a missing url or failed fetch, becomes null, and
            // decodeByteArray also gives null for bytes it cannot decode.
            runCatching {
                val bytes = BirdsSync.cachedBytes(ctx, photo.getString("url"))
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
    }
}
