package network.hone.app.ui.screens

import androidx.compose.runtime.MutableIntState

// Opens row i, or closes it when it is already the open one.
internal fun toggleOpen(openDelegate: MutableIntState, i: Int) {
        val open = openDelegate.intValue
        // -1 means no open row; at most one row stays open.
        openDelegate.intValue = if (open == i) -1 else i
}
