/*
 * Shows a radio list of app languages and applies the chosen one as the per-app locale through
 * LocaleManager. On devices below API 33 it shows only the system-language label. The selected
 * entry starts from the app's current locale override and changes on each click, when the matching
 * LocaleList is also written.
 */
package network.hone.app.ui.screens

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import network.hone.app.R

/**
 * Each entry pairs a language tag with its label; the empty tag with a null label means "follow
 * the system", and its label comes from resources when drawn.
 */
val APP_LANGUAGES: List<Pair<String, String?>> = listOf(
    "" to null,          // null -> system label
    "en" to "English",
    "es" to "Español",
)

/** Per-app language override (API 33+). */
@Composable
fun LanguagePicker() {
    val ctx = LocalContext.current
    // Per-app locales through LocaleManager exist only from API 33, so older devices get a fixed
    // label and no choices.
    if (Build.VERSION.SDK_INT < 33) {
        Text(stringResource(R.string.lang_system),
            style = MaterialTheme.typography.bodyMedium)
        return
    }
    val lm = ctx.getSystemService(LocaleManager::class.java)
    // Only the first tag's language part is kept: "es-MX,en" becomes "es-MX", then "es"; no
    // override or no LocaleManager gives "", and a tag not in the list selects no button.
    var current by remember {
        mutableStateOf(
            lm?.applicationLocales?.toLanguageTags()?.substringBefore(",")
                ?.substringBefore("-") ?: ""
        )
    }
    Column {
        APP_LANGUAGES.forEach { (code, label) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = current == code,
                    onClick = {
                        current = code
                        lm?.applicationLocales = if (code.isEmpty()) {
                            // An empty list clears the override, so the app follows the system
                            // language again.
                            LocaleList.getEmptyLocaleList()
                        } else {
                            LocaleList.forLanguageTags(code)
                        }
                    },
                )
                // A null label falls back to the localized "system" string.
                Text(label ?: stringResource(R.string.lang_system),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
