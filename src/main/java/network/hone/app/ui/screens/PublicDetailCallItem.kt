/*
 * Lazy-list item that renders CallPlayer for the latin name given at construction.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PublicDetailCallItem(private val latin: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = CallPlayer(latin)
}
