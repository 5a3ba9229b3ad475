/*
 * Defines a fixed dark Material 3 look: named colors, a color scheme built from some of them, a
 * corner-radius scale, and a composable that applies scheme and shapes to its content. GuideIdle,
 * GuideDetected and Dim stay outside the scheme, so code reaches them only as top-level values.
 */
package com.selvalix.phonescan.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val Navy = Color(0xFF002B49)
val Accent = Color(0xFF48A9C5)
val GuideIdle = Color(0xFFFFFFFF)
val GuideDetected = Color(0xFF22C55E)
/**
 * Alpha byte 0x8C is 140 of 255, so this black is about 55% opaque.
 */
val Dim = Color(0x8C000000)
val TextOnDark = Color(0xFFF3F4F6)
val TextSubOnDark = Color(0xFFB8C0CC)

/**
 * Roles left unset keep the library's dark defaults.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.Black,
    secondary = Navy,
    onSecondary = Color.White,
    background = Color.Black,
    onBackground = TextOnDark,
    surface = Color(0xFF111418),
    onSurface = TextOnDark,
    surfaceVariant = Color(0xFF1C2128),
    onSurfaceVariant = TextSubOnDark,
    outline = Color(0xFF3A414B)
)

private val shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

@Composable
fun PhoneScanTheme(content: @Composable () -> Unit) {
    // Typography is not passed, so the Material default applies, and this scheme is used whatever
    // the system's light or dark setting.
    MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
}
