/*
 * Draws a rounded, outlined card that invites a guest to make an account and calls onOpen when
 * tapped. For a signed-in user it composes nothing at all.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import network.hone.app.account.AccountStore
import network.hone.app.ui.theme.ornCanopy
import network.hone.app.ui.theme.ornChorus
import network.hone.app.ui.theme.ornInkDim

/** Asks a guest to make an account so their birds are kept; shows nothing once signed in. */
@Composable
fun SaveYourBirdsCard(onOpen: () -> Unit) {
    // The return comes before any layout, so a signed-in user gets no card at all, not an empty
    // one.
    if (AccountStore.signedIn(LocalContext.current)) return
    // Background and border share this one shape, so the outline follows the fill's rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)
    // clickable comes before padding, so the whole card, padding included, is the tap target.
    Column(
        Modifier.fillMaxWidth().background(ornCanopy, shape).border(1.dp, ornChorus, shape)
            .clickable(onClick = onOpen).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title and body stack with the Column's 4 dp spacing between them.
        Text("Save your birds", color = ornChorus, style = MaterialTheme.typography.titleMedium)
        Text(
            "Make a free account so your birds, streak and energy stay yours on any phone.",
            color = ornInkDim, style = MaterialTheme.typography.bodySmall,
        )
    }
}
