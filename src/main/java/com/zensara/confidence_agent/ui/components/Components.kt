/*
 * Shared Compose pieces for the app's screens: a button corner shape, a flat full-width outlined
 * card, a bold section heading, and a click modifier with no press feedback. The card and heading
 * read colors and type from MaterialTheme and the app theme.
 */
package com.zensara.confidence_agent.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.ui.theme.Ink
import com.zensara.confidence_agent.ui.theme.WarmOutline

/**
 * Shared top-level shape; nothing in this file applies it.
 */
val appButtonShape = RoundedCornerShape(18.dp)

/** The app's card: rounded, warm surface, thin outline. Callers pad their own content. */
@Composable
fun WarmCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the available
    // width. Zero elevation leaves the outline as its only edge.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, WarmOutline),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        content = content,
    )
}

@Composable
fun SectionHeading(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * composed gives each use site its own remembered interaction source, which survives
 * recomposition. Null indication removes the ripple, and enabled set to false ignores taps.
 */
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}
