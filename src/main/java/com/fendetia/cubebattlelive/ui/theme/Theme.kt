/*
 * Builds one dark Material 3 colour scheme from the palette constants and wraps composable content
 * in a MaterialTheme that uses it.
 */
package com.fendetia.cubebattlelive.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep darkColorScheme defaults. Every on-colour is white except
 * onSurfaceVariant, which takes the muted grey.
 */
private val CblColorScheme = darkColorScheme(
    primary = CblElectric,
    onPrimary = CblWhite,
    secondary = CblBright,
    tertiary = CblAccent,
    background = CblBackground,
    onBackground = CblWhite,
    surface = CblPanel,
    onSurface = CblWhite,
    surfaceVariant = CblCard,
    onSurfaceVariant = CblMuted,
    error = CblDanger,
    outline = CblMuted
)

@Composable
fun CubeBattleLiveTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only colorScheme is passed, so typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = CblColorScheme,
        content = content
    )
}
