/*
 * Shows a button that opens a dialog listing language choices, and picking one applies that locale
 * to the whole app. A single remembered flag links the two parts: the button sets it, while
 * dismissing the dialog or choosing an option clears it.
 */
package dev.privalix.phovue

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat

/** In-app language chooser; the choice is applied through AppCompat's
 *  per-app locales. An empty tag means the system language. */
@Composable
fun LanguagePicker() {
    // Uses plain remember, so the flag is not restored after recreation and the dialog starts
    // closed again.
    var open by remember { mutableStateOf(false) }
    TextButton(
        onClick = { open = true },
        modifier = Modifier.padding(horizontal = 16.dp),
    ) { Text(stringResource(R.string.btn_language)) }
    // The dialog has an empty confirm button, so it closes only by dismissal or by tapping an
    // option.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(stringResource(R.string.btn_language)) },
            text = {
                Column {
                    // Pairs each language tag with its label, in display order.
                    listOf(
                        "" to R.string.system_language,
                        "zh-CN" to R.string.language_zh,
                        "en" to R.string.language_en,
                    ).forEach { (tag, labelRes) ->
                        TextButton({
                            // Clears the flag before applying the locale, so the dialog is already
                            // closed when the new language takes effect.
                            open = false
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                        }) { Text(stringResource(labelRes)) }
                    }
                }
            },
            confirmButton = {},
        )
    }
}
