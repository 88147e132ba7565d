package dev.privalix.phovue

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Purple = Color(0xFF6750A4)
// Secondary text; mid grey stays readable on both the light and the dark surface.
val Muted = Color(0xFF85838C)

@Composable
fun PhovueTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFFD0BCFF), secondary = Color(0xFFCCC2DC))
        else lightColorScheme(primary = Purple, secondary = Color(0xFF625B71)),
        content = content,
    )
}
