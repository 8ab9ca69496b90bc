package network.imm.citizen.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Deterministic person avatar: a hue derived from [seed] (a [fnv1a] hash),
 * filled circle, initial letter. The seed should be stable for the same
 * person, so pass the person id rather than the display name.
 */
@Composable
fun PersonAvatar(
    name: String,
    seed: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // Kotlin's % keeps the dividend's sign and the hash may be negative, so adding the size and
    // taking % again gives 0..5: -7 % 6 = -1, then (-1 + 6) % 6 = 5.
    val hue = AvatarHues[(fnv1a(seed) % AvatarHues.size + AvatarHues.size) % AvatarHues.size]
    // A blank name gives an empty initial, leaving a plain coloured circle.
    val initial = name.trim().firstOrNull()?.uppercase().orEmpty()
    Box(
        modifier =
            modifier
                .size(size)
                .clip(CircleShape)
                .background(hue),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = AvatarInk,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

private val AvatarHues =
    listOf(
        Color(0xFFCDE7D8),
        Color(0xFFD3E2F0),
        Color(0xFFF0E4CC),
        Color(0xFFE8DCEF),
        Color(0xFFF3DCD4),
        Color(0xFFDCEFE9),
    )

private val AvatarInk = Color(0xFF22281F)

/**
 * 32-bit signed FNV-1a over the string's UTF-16 code units, with a
 * wrapping 32-bit multiply.
 */
private fun fnv1a(s: String): Int {
    // FNV offset basis 0x811C9DC5, written as a signed Int.
    var h = -2128831035
    for (ch in s) {
        h = h xor ch.code
        // Int multiplication wraps on overflow, which supplies the modulo-2^32 step.
        h *= 16777619
    }
    return h
}
