/*
 * Draws the header of a shared-with-me section: a title row with a refresh button, a line of
 * grantors, and a "none" line when the shared list is empty. Refresh runs off the main thread,
 * writes a message into status, then bumps the refresh counter. The shared list is only read here.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.sightings.FindMy
import network.hone.app.sightings.RoleKeys
import network.hone.app.sightings.SightingStore
import network.hone.app.ui.theme.honeTextFaint

@Composable
internal fun LazyItemScope.SharedWithMeHeader(
    context: Context,
    line: TextStyle,
    scope: CoroutineScope,
    store: SightingStore,
    status: MutableState<String>,
    refresh: MutableIntState,
    shared: MutableState<List<SightingStore.Shared>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Shared with me", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // runCatching turns any exception from the IO-thread refresh into a failed Result, so the
        // coroutine does not fail.
        TextButton(onClick = { scope.launch {
            // A failed refresh is reported as such, not as a count.
            val n = withContext(Dispatchers.IO) { runCatching { FindMy.refreshShared(context, store) } }
            // The memo-key check wins over the refresh result: without the key the import hint
            // shows, whether the refresh succeeded or not.
            status.value =
                if (RoleKeys.has(context, "memo")) n.fold({ "shared with me: $it" }, { "refresh failed: ${it.message ?: it.javaClass.simpleName}" })
                else "import your memo key to receive shares"
            // Bumped after status is set, whatever the outcome, e.g. 3 becomes 4.
            refresh.intValue = refresh.intValue + 1
        } }, content = refreshButtonLabel)
    }
    // An empty grantor list shows just "from: ".
    Text("from: ${FindMy.grantors(context).joinToString(", ")}", style = line, color = honeTextFaint)
    if (shared.value.isEmpty()) {
        Text("none", style = line, color = honeTextFaint)
    }
}

/** The refresh button's label. */
internal val refreshButtonLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }
