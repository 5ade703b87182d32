package network.hone.app.ui.screens

import androidx.compose.runtime.MutableIntState

// Opens row i, or closes it when it is already the open one.
internal fun toggleOpen(openRow: MutableIntState, i: Int) {
        val open = openRow.intValue
        // -1 means no open row; at most one row stays open.
        openRow.intValue = if (open == i) -1 else i
}
