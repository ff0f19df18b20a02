package com.zensara.confidence_agent.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Bands are below 40, 40–69 and 70 or more, matching scoreLabel; null gets its own grey.
 */
private fun scoreColor(score: Int?): Color = when {
    score == null -> Color(0xFF9CABA9)
    score < 40 -> Color(0xFF518FA5)
    score < 70 -> Color(0xFFBE9656)
    else -> Color(0xFFBE6C65)
}

private fun scoreLabel(score: Int?): String = when {
    score == null -> "还没有足够的记录"
    score < 40 -> "此刻较轻松"
    score < 70 -> "有一些负担"
    else -> "给自己多一点照顾"
}

// Thermometer-style gauge: a faint track, an animated fill, a bulb at the bottom and five tick marks.
@Composable
private fun PressureGauge(score: Int?, modifier: Modifier = Modifier) {
    // A null score animates as 0; 0–100 maps to 0–1 over 650 ms.
    val progress by animateFloatAsState(
        targetValue = (score ?: 0) / 100f,
        animationSpec = tween(durationMillis = 650),
        label = "pressure"
    )
    val color = scoreColor(score)
    Canvas(modifier = modifier.semantics {
        contentDescription = score?.let { "压力参考值 $it，满分100" } ?: "压力值暂无数据"
    }) {
        val centerX = size.width / 2
        val strokeWidth = size.width * 0.2f
        val top = strokeWidth
        // Leave 1.5 strokeWidths below so the bulb, radius strokeWidth, fits inside the canvas.
        val bottom = size.height - strokeWidth * 1.5f

        drawRoundRect(
            color = color.copy(alpha = 0.15f),
            topLeft = Offset(centerX - strokeWidth * 0.55f, top),
            size = Size(strokeWidth * 1.1f, bottom - top),
            cornerRadius = CornerRadius(strokeWidth)
        )
        // At progress 1 the fill rises only to one strokeWidth below the track top. The 1px
        // minimum keeps a zero or null score drawable, and the bulb centred on bottom hides it.
        val fillHeight = (bottom - top - strokeWidth) * progress
        drawRoundRect(
            color = color,
            topLeft = Offset(centerX - strokeWidth * 0.30f, bottom - fillHeight),
            size = Size(strokeWidth * 0.60f, fillHeight.coerceAtLeast(1f)),
            cornerRadius = CornerRadius(strokeWidth)
        )
        drawCircle(
            color = color,
            radius = strokeWidth,
            center = Offset(centerX, bottom)
        )
        // Ticks sit at 0, 25, 50, 75 and 100% of the fill range.
        repeat(5) { index ->
            val y = top + (bottom - top - strokeWidth) * index / 4f
            drawLine(
                color = color.copy(alpha = 0.4f),
                start = Offset(centerX + strokeWidth, y),
                end = Offset(centerX + strokeWidth * 1.5f, y),
                strokeWidth = 2.dp.toPx()
            )
        }
    }
}
