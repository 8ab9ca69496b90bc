/*
 * Draws two Compose widgets: a vertical timeline node and a circular countdown ring.
 * DoseTimelineNode paints rail segments and a state-specific marker on a Canvas. It then overlays
 * a check or exclamation icon, aligned to the same 2 dp top inset the Canvas uses so the glyph
 * sits inside the marker. CountdownRing animates a clamped fraction and blends its color from
 * tertiary to primary. It then draws a full track, a progress arc starting at the top, and the
 * caller's content centered inside.
 */
package network.imm.citizen.ui.kit

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/**
 * One node of the dose timeline: a marker drawn for [state], with optional rail
 * segments running from the top edge to the marker and from the marker to the bottom edge.
 */
@Composable
fun DoseTimelineNode(
    state: TimelineNodeState,
    noTopLine: Boolean,
    noBottomLine: Boolean,
    modifier: Modifier = Modifier,
    topActive: Boolean = state == TimelineNodeState.DONE,
    bottomActive: Boolean = false,
) {
    val primary = MaterialTheme.colorScheme.primary
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    val error = MaterialTheme.colorScheme.error

    // The infinite transition is created only in the TODAY branch, so it runs only while the node
    // is TODAY. It ramps 0 to 1 over 1800 ms and restarts. Every other state gets a constant 0.
    val pulse = if (state == TimelineNodeState.TODAY) {
        val transition = rememberInfiniteTransition(label = "todayPulse")
        val value by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Restart),
            label = "todayPulseValue",
        )
        value
    } else {
        0f
    }

    // Twice the 14 dp marker radius, so the marker exactly fills the Box width. The height comes
    // from the caller's modifier.
    val nodeSize = 28.dp

    Box(modifier = modifier.width(nodeSize)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerX = size.width / 2f
            // This puts the marker center 16 dp from the top: a 2 dp inset plus the 14 dp radius.
            // The marker's top edge lands at 2 dp, matching the icons' padding(top = 2.dp).
            val centerY = 14.dp.toPx() + 2.dp.toPx()
            val radiusPx = 14.dp.toPx()

            // Top line segment
            if (!noTopLine) {
                // Runs from the canvas top down to the marker's top edge at 2 dp, so the rail
                // never crosses the marker.
                drawLine(
                    color = if (topActive) primary else outlineVariant,
                    start = Offset(centerX, 0f),
                    end = Offset(centerX, centerY - radiusPx),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            // Bottom line segment
            if (!noBottomLine) {
                // Starts at the marker's bottom edge (16 + 14 = 30 dp) and runs to the full canvas
                // height, linking to the next node's top segment.
                drawLine(
                    color = if (bottomActive) primary else outlineVariant,
                    start = Offset(centerX, centerY + radiusPx),
                    end = Offset(centerX, size.height),
                    strokeWidth = 2.dp.toPx(),
                )
            }

            val nodeCenter = Offset(centerX, centerY)
            when (state) {
                TimelineNodeState.DONE -> {
                    drawCircle(primary, radiusPx, nodeCenter)
                }
                TimelineNodeState.TODAY -> {
                    if (pulse > 0f) {
                        // At pulse 0.5 the halo radius is 14 + 3 = 17 dp at alpha 0.15. At pulse 1
                        // it reaches 20 dp and is fully transparent, so each cycle fades out
                        // before restarting. At pulse 0 it is skipped because it would hide under
                        // the ring.
                        val pulseRadius = radiusPx + 6.dp.toPx() * pulse
                        drawCircle(
                            color = primary.copy(alpha = 0.3f * (1f - pulse)),
                            radius = pulseRadius,
                            center = nodeCenter,
                        )
                    }
                    // The radius is 1 dp smaller so the 2 dp stroke, centered on the path, ends at
                    // the 14 dp marker edge. The OVERDUE and FUTURE rings use the same geometry.
                    drawCircle(
                        color = primary,
                        radius = radiusPx - 1.dp.toPx(),
                        center = nodeCenter,
                        style = Stroke(2.dp.toPx()),
                    )
                    // A filled 5 dp dot inside the outlined ring marks today.
                    drawCircle(primary, 5.dp.toPx(), nodeCenter)
                }
                TimelineNodeState.OVERDUE -> {
                    drawCircle(
                        color = error,
                        radius = radiusPx - 1.dp.toPx(),
                        center = nodeCenter,
                        style = Stroke(2.dp.toPx()),
                    )
                }
                TimelineNodeState.FUTURE -> {
                    drawCircle(
                        color = outlineVariant,
                        radius = radiusPx - 1.dp.toPx(),
                        center = nodeCenter,
                        style = Stroke(2.dp.toPx()),
                    )
                }
            }
        }

        // Icon overlay for DONE / OVERDUE
        when (state) {
            TimelineNodeState.DONE -> {
                // Top padding 2 dp, then a 28 dp box with 6 dp inner padding, leaves a 16 dp glyph
                // centered at 2 + 14 = 16 dp, the Canvas centerY. The onPrimary tint contrasts
                // with the filled primary disc.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 2.dp)
                        .size(nodeSize)
                        .padding(6.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            TimelineNodeState.OVERDUE -> {
                // Same placement as the check; tinted error to match the error-colored ring drawn
                // above.
                Icon(
                    imageVector = Icons.Filled.PriorityHigh,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 2.dp)
                        .size(nodeSize)
                        .padding(6.dp),
                    tint = error,
                )
            }
            else -> {}
        }
    }
}

/**
 * A circular progress ring whose colored arc grows with fraction, with caller content centered
 * inside.
 */
@Composable
fun CountdownRing(
    fraction: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The target is clamped to 0..1 so the sweep never exceeds one turn or goes negative. Each new
    // fraction animates over 600 ms from the current value.
    val animated by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(600),
        label = "countdown",
    )
    // Tracks the animated value, so color and sweep change together. 0 gives tertiary, 1 gives
    // primary, 0.5 a midway blend.
    val ringColor = lerp(
        MaterialTheme.colorScheme.tertiary,
        MaterialTheme.colorScheme.primary,
        animated,
    )
    val trackColor = MaterialTheme.colorScheme.surfaceVariant

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = 4.dp.toPx()
            // The arc is inset by half the stroke on every side so the stroke stays inside the
            // canvas. For example, a 48 dp box with a 4 dp stroke gives a 44 dp arc at offset 2
            // dp.
            val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                size = arcSize,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
            // A start of -90 degrees is twelve o'clock, and the sweep runs clockwise. For example,
            // fraction 0.25 sweeps 90 degrees, to three o'clock.
            drawArc(
                color = ringColor,
                startAngle = -90f,
                sweepAngle = animated * 360f,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                size = arcSize,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
        // 12 dp of padding keeps centered content clear of the 4 dp ring.
        Box(modifier = Modifier.padding(12.dp)) {
            content()
        }
    }
}
