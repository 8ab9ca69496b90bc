/*
 * Provides two stateless Compose widgets for a step-by-step flow: a digit-code entry and a step
 * progress indicator. OtpField draws a row of cells from the caller-held code string, while a
 * fully transparent BasicTextField laid over that row takes focus, taps and keystrokes. Each edit
 * is filtered and passed back through onChange, so the caller must store the result and pass it in
 * again as code before the cells change. StepDots draws one dot per step, widens and recolours the
 * dot at the 1-based current position, and gives the whole row a single spoken description.
 */
package network.imm.citizen.ui.kit

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import network.imm.citizen.R

/**
 * OTP code field that keeps only digits, capped at [length].
 * The visible cells are decoration; the actual text input is invisible
 * (alpha 0) and matches the size of the cell row.
 */
@Composable
fun OtpField(
    code: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    length: Int = 6,
) {
    // The colour scheme is read once, so every cell below uses the same colour source.
    val cs = MaterialTheme.colorScheme
    BasicTextField(
        value = code,
        onValueChange = remember(onChange, length) {
            { next: String ->
                val digits = next.filter { it.isDigit() }.take(length)
                // The filter runs on every edit, including pastes: with length 6, "12-34 5678"
                // becomes "123456". Because value stays bound to code, text the caller does not
                // store is replaced on the next recomposition.
                onChange(digits)
            }
        },
        modifier = modifier,
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField ->
            Box {
                // The cell row sets the size of the enclosing Box. The overlay below uses
                // matchParentSize, so it takes that size without enlarging it.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With code "12" and length 6, cells 0–1 show digits on the filled background,
                    // cell 2 gets the 2dp primary cursor border, and cells 3–5 stay empty. Once
                    // all 6 digits are entered, no index equals 6, so no cell is highlighted.
                    repeat(length) { i ->
                        val filled = i < code.length
                        val cursor = i == code.length
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(MaterialTheme.shapes.extraSmall)
                                .background(
                                    if (filled) cs.surfaceContainerHigh else cs.surface,
                                )
                                .border(
                                    width = if (cursor) 2.dp else 1.dp,
                                    color = if (cursor) cs.primary else cs.outline,
                                    shape = MaterialTheme.shapes.extraSmall,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // getOrNull gives empty text for cells past the end of code, so those
                            // cells stay blank instead of throwing.
                            Text(
                                text = code.getOrNull(i)?.toString().orEmpty(),
                                color = cs.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
                // This Box is drawn after the row, so it sits on top and receives the taps. Alpha
                // 0, together with the transparent text and cursor brush, keeps the real field
                // invisible.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .alpha(0f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    innerTextField()
                }
            }
        },
    )
}

/**
 * Thin progress dots — outlineVariant for inactive steps,
 * primary pill for the active step (width 8dp → 24dp).
 */
@Composable
fun StepDots(current: Int, total: Int, modifier: Modifier = Modifier) {
    // current and total are format arguments to the string resource. Setting one description on
    // the row means a screen reader announces a single progress summary instead of each dot.
    val a11y = stringResource(R.string.stepdots_progress, current, total)
    Row(
        modifier = modifier.semantics { contentDescription = a11y },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // current is 1-based: current 2 of total 4 makes index 1 active. A current of 0 or above
        // total leaves every dot inactive.
        repeat(total) { i ->
            val active = (i == current - 1)
            val targetWidth = if (active) 24.dp else 8.dp
            // Each dot keeps its own animation state, tied to its position in repeat. When current
            // changes, the old dot shrinks from 24dp to 8dp while the new one grows from 8dp to
            // 24dp.
            val animatedWidth by animateDpAsState(targetWidth, label = "stepDotWidth")
            Box(
                modifier = Modifier
                    .height(8.dp)
                    .width(animatedWidth)
                    .clip(CircleShape)
                    .background(
                        if (active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outlineVariant,
                    ),
            )
        }
    }
}
