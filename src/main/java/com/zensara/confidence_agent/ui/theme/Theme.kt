package com.zensara.confidence_agent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Warm palette of the app.
val Cream = Color(0xFFF6EDE4)
val Ink = Color(0xFF2F2A26)
val InkMuted = Color(0xFF7A7068)
val SageDark = Color(0xFF4F7A6A)
val SagePale = Color(0xFFE2ECE4)
val TerracottaPale = Color(0xFFF6DDD2)
val WarmOutline = Color(0xFFE6D8CA)
val WarmSurface = Color(0xFFFFFAF5)

private val WarmColors = lightColorScheme(
    primary = SageDark,
    onPrimary = Color.White,
    primaryContainer = SagePale,
    onPrimaryContainer = Ink,
    secondary = Color(0xFFC27A5E),
    onSecondary = Color.White,
    secondaryContainer = TerracottaPale,
    onSecondaryContainer = Ink,
    background = Cream,
    onBackground = Ink,
    surface = WarmSurface,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF1E6DB),
    onSurfaceVariant = InkMuted,
    outline = WarmOutline,
)

@Composable
fun ConfidenceAgentTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WarmColors, typography = Typography(), content = content)
}
