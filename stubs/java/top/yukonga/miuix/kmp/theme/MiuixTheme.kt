// Stand-in for miuix (top.yukonga.miuix.kmp.theme), written from this project's calls: the theme,
// its colour scheme (built from ThemeController's mode, key colour and palette style) and text styles.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamicColorScheme
import top.yukonga.miuix.kmp.overlay.OverlayHost

/**
 * Only four modes here. Miuix also has System and MonetSystem, which follow the system's dark
 * setting.
 */
enum class ColorSchemeMode { Light, Dark, MonetLight, MonetDark }

/** Same names as materialkolor's palette styles, so a stored style name maps onto one of them. */
enum class ThemePaletteStyle { TonalSpot, Neutral, Vibrant, Expressive, Rainbow, FruitSalad, Monochrome, Fidelity, Content }

class ThemeController(
    val colorSchemeMode: ColorSchemeMode,
    val keyColor: Color?,
    val paletteStyle: ThemePaletteStyle,
    val isDark: Boolean,
)

/**
 * Miuix's Colors carries more colour roles than these.
 */
class Colors(
    val primary: Color,
    val onPrimary: Color,
    val secondaryContainer: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val onSurfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceVariantActions: Color,
    val disabledOnSecondaryVariant: Color,
    val dividerLine: Color,
    val outline: Color,
)

/**
 * Miuix's TextStyles has more styles than these five.
 */
class TextStyles(
    val main: TextStyle,
    val body2: TextStyle,
    val headline1: TextStyle,
    val footnote2: TextStyle,
    val subtitle: TextStyle,
)

val LocalContentColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Black }

private val LocalColors = staticCompositionLocalOf { colorsOf(null, ThemePaletteStyle.TonalSpot, false) }
private val LocalTextStyles = staticCompositionLocalOf { textStyles() }

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

@Composable
fun MiuixTheme(controller: ThemeController, content: @Composable () -> Unit) {
    val colors = remember(controller) {
        val monet = controller.colorSchemeMode == ColorSchemeMode.MonetLight || controller.colorSchemeMode == ColorSchemeMode.MonetDark
        // Monet modes seed from the key colour (blue when none); plain modes use the fixed palette
        // unless a key colour is given.
        colorsOf(controller.keyColor ?: if (monet) MiuixBlue else null, controller.paletteStyle, controller.isDark)
    }
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTextStyles provides remember { textStyles() },
        LocalContentColor provides colors.onBackground,
    ) { OverlayHost(content) }
}

private val MiuixBlue = Color(0xFF3482FF)

private fun colorsOf(seed: Color?, style: ThemePaletteStyle, dark: Boolean): Colors {
    if (seed == null) return if (dark) Colors(
        primary = MiuixBlue, onPrimary = Color.White,
        secondaryContainer = Color(0xFF1F3A5C), tertiaryContainer = Color(0xFF203A2A), onTertiaryContainer = Color(0xFFC8E6D0),
        error = Color(0xFFF25E5E), onError = Color.White, errorContainer = Color(0xFF4A1E1E), onErrorContainer = Color(0xFFFFD6D6),
        onBackground = Color(0xFFF2F2F2), surface = Color.Black, onSurface = Color(0xFFF2F2F2),
        surfaceVariant = Color(0xFF242424), surfaceContainer = Color(0xFF1A1A1A), surfaceContainerHigh = Color(0xFF2D2D2D),
        onSurfaceContainer = Color(0xFFE6E6E6), onSurfaceVariantSummary = Color(0xFF8C8C8C), onSurfaceVariantActions = Color(0xFF7A7A7A),
        disabledOnSecondaryVariant = Color(0xFF505050), dividerLine = Color(0xFF363636), outline = Color(0xFF4D4D4D),
    ) else Colors(
        primary = MiuixBlue, onPrimary = Color.White,
        secondaryContainer = Color(0xFFDCE9FF), tertiaryContainer = Color(0xFFDFF5E6), onTertiaryContainer = Color(0xFF1C4A2C),
        error = Color(0xFFE94634), onError = Color.White, errorContainer = Color(0xFFFFE3E0), onErrorContainer = Color(0xFF6B1C17),
        onBackground = Color.Black, surface = Color(0xFFF7F7F7), onSurface = Color.Black,
        surfaceVariant = Color(0xFFEDEDED), surfaceContainer = Color.White, surfaceContainerHigh = Color(0xFFE8E8E8),
        onSurfaceContainer = Color(0xFF1A1A1A), onSurfaceVariantSummary = Color(0xFF8C8C8C), onSurfaceVariantActions = Color(0xFF999999),
        disabledOnSecondaryVariant = Color(0xFFBFBFBF), dividerLine = Color(0xFFE0E0E0), outline = Color(0xFFD0D0D0),
    )
    val m = dynamicColorScheme(seedColor = seed, isDark = dark, isAmoled = false, style = PaletteStyle.valueOf(style.name))
    return Colors(
        primary = m.primary, onPrimary = m.onPrimary,
        secondaryContainer = m.secondaryContainer, tertiaryContainer = m.tertiaryContainer, onTertiaryContainer = m.onTertiaryContainer,
        error = m.error, onError = m.onError, errorContainer = m.errorContainer, onErrorContainer = m.onErrorContainer,
        onBackground = m.onSurface, surface = if (dark) m.surface else m.surfaceContainer, onSurface = m.onSurface,
        surfaceVariant = m.surfaceVariant, surfaceContainer = if (dark) m.surfaceContainerHigh else m.surfaceContainerLowest,
        surfaceContainerHigh = m.surfaceContainerHighest, onSurfaceContainer = m.onSurface,
        onSurfaceVariantSummary = m.onSurfaceVariant, onSurfaceVariantActions = m.outline,
        disabledOnSecondaryVariant = m.onSurface.copy(alpha = 0.38f), dividerLine = m.outlineVariant, outline = m.outline,
    )
}

private fun textStyles() = TextStyles(
    main = TextStyle(fontSize = 17.sp),
    body2 = TextStyle(fontSize = 14.sp),
    headline1 = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    footnote2 = TextStyle(fontSize = 11.sp),
    subtitle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
)
