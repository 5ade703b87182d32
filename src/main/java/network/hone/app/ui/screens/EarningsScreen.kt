/*
 * Shows this account's usefulness record from the chain as a title, one summary item and one row
 * per claim. On first composition it reads the witness account on the IO dispatcher and queries
 * HoneChain under an "account@seat" key. Until that returns, usefulness is null: the list has no
 * claim rows and the window falls back to 2880 epochs. The open index starts at -1 and is shared
 * by every claim row.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.HoneChain

/** Hone mode's Earnings tab: this account's finds, what is paid and what waits to be checked. */
@Composable
fun EarningsScreen() {
    val ctx = LocalContext.current
    val usefulness = remember { mutableStateOf<HoneChain.Usefulness?>(null) }
    val open = remember { mutableIntStateOf(-1) }
    LaunchedEffect(Unit) {
        // An empty witness account skips the chain call, so usefulness stays null and the screen
        // keeps its defaults.
        usefulness.value = withContext(Dispatchers.IO) { witnessAccount(ctx).takeIf { it.isNotEmpty() }?.let { HoneChain.usefulness("$it@${network.hone.app.telemetry.Telemetry.seatPub(ctx)}") } }
    }
    // The chain's epochs are 30 s, so its default claim window of 2880 epochs is a day.
    val hours = (usefulness.value?.claimWindowEpochs ?: 2880L) * 30 / 3600
    val claims = usefulness.value?.claims.orEmpty()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HoneTitle("Earnings") }
        item { UsefulnessItem(hours, usefulness) }
        // The index at the front keeps keys unique even when two claims share cell, metric and
        // window. For example, such claims at positions 0 and 1 get keys starting "0/" and "1/".
        items(claims.size, key = ClaimKey(claims) { i, c -> "$i/${c.cell}/${c.metric}/${c.window}" }, contentType = ClaimContentType(claims)) {
            ClaimItem(claims, open, hours)(this, it)
        }
    }
}
