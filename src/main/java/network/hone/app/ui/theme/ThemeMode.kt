package network.hone.app.ui.theme

import androidx.compose.runtime.mutableStateOf

/** Reactive light/dark flag, backed by snapshot state so readers recompose when it changes. */
object ThemeMode {
    /**
     * Starts false (dark) until HoneTheme first composes and writes it.
     */
    private val state = mutableStateOf(false)
    var light: Boolean
        get() = state.value
        set(value) { state.value = value }
}
