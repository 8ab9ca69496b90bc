/*
 * Supplies the app's Material 3 look: two fixed colour schemes, light and dark, and a shared pill
 * shape. VaxWinTheme picks one scheme from its flag, which defaults to the system dark-mode
 * setting, and passes it to MaterialTheme. Inside that, it provides the scheme's onBackground as
 * the content colour, so content composed within gets both the scheme and that colour. Typography
 * and shapes stay at Material defaults; only the colours are replaced.
 */
package network.imm.citizen.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Fully rounded ends for pills and badges: 50% of the height on each corner.
 */
val pillShape: Shape = RoundedCornerShape(50)

/**
 * Calm health palette: a teal-green primary, a grey-green secondary and a warm amber tertiary
 * (used for "due" states and the low end of the countdown ring). Default typography and shapes.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1B6B5C),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFA6F2DE),
    onPrimaryContainer = Color(0xFF002019),
    inversePrimary = Color(0xFF8AD5C2),
    secondary = Color(0xFF4A635C),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFCCE8DF),
    onSecondaryContainer = Color(0xFF06201A),
    tertiary = Color(0xFF7A5900),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFDEA6),
    onTertiaryContainer = Color(0xFF261900),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFF5FBF8),
    onBackground = Color(0xFF171D1B),
    surface = Color(0xFFF5FBF8),
    onSurface = Color(0xFF171D1B),
    surfaceVariant = Color(0xFFDBE5E0),
    onSurfaceVariant = Color(0xFF3F4945),
    inverseSurface = Color(0xFF2B3230),
    inverseOnSurface = Color(0xFFECF2EF),
    outline = Color(0xFF6F7975),
    outlineVariant = Color(0xFFBFC9C4),
    surfaceBright = Color(0xFFF5FBF8),
    surfaceDim = Color(0xFFD5DBD8),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFEFF5F2),
    surfaceContainer = Color(0xFFE9EFEC),
    surfaceContainerHigh = Color(0xFFE4EAE6),
    surfaceContainerHighest = Color(0xFFDEE4E1),
)

/**
 * Dark counterpart of LightColors with the roles swapped: dark primary 0xFF8AD5C2 is the light
 * inversePrimary, dark inversePrimary 0xFF1B6B5C is the light primary, and each dark onContainer
 * colour is the matching light container colour (onPrimaryContainer 0xFFA6F2DE). Changing one
 * scheme without the other breaks that pairing.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AD5C2),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF005144),
    onPrimaryContainer = Color(0xFFA6F2DE),
    inversePrimary = Color(0xFF1B6B5C),
    secondary = Color(0xFFB1CCC3),
    onSecondary = Color(0xFF1C352F),
    secondaryContainer = Color(0xFF334B45),
    onSecondaryContainer = Color(0xFFCCE8DF),
    tertiary = Color(0xFFEDC06C),
    onTertiary = Color(0xFF412D00),
    tertiaryContainer = Color(0xFF5D4200),
    onTertiaryContainer = Color(0xFFFFDEA6),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF0F1513),
    onBackground = Color(0xFFDEE4E1),
    surface = Color(0xFF0F1513),
    onSurface = Color(0xFFDEE4E1),
    surfaceVariant = Color(0xFF3F4945),
    onSurfaceVariant = Color(0xFFBFC9C4),
    inverseSurface = Color(0xFFDEE4E1),
    inverseOnSurface = Color(0xFF2B3230),
    outline = Color(0xFF899390),
    outlineVariant = Color(0xFF3F4945),
    surfaceBright = Color(0xFF353B39),
    surfaceDim = Color(0xFF0F1513),
    surfaceContainerLowest = Color(0xFF0A0F0E),
    surfaceContainerLow = Color(0xFF171D1B),
    surfaceContainer = Color(0xFF1B211F),
    surfaceContainerHigh = Color(0xFF252B29),
    surfaceContainerHighest = Color(0xFF303634),
)

/**
 * The app theme: the light or dark scheme above over Material 3 defaults. Screens draw straight
 * on the background colour, so plain text defaults to onBackground rather than black.
 */
@Composable
fun VaxWinTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing darkTheme = false gives LightColors even when the system is dark, since the flag
    // alone decides.
    val colors = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = colors) {
        // Components that set their own content colour, such as Surface, replace this value for
        // their subtree, so onBackground applies only to content drawn straight on the background.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}
