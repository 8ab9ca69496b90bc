package network.imm.citizen.data.repo

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Persisted language choice (en/hi/ml). The active language is applied through a
 * `createConfigurationContext`-wrapped base context (see [wrap]).
 */
object LocalePrefs {
    private const val FILE = "vaxwin_locale"
    private const val K_LANG = "language"

    /** Selectable languages. */
    const val ENGLISH = "en"
    const val HINDI = "hi"
    const val MALAYALAM = "ml"
    val SUPPORTED = listOf(ENGLISH, HINDI, MALAYALAM)

    fun language(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(K_LANG, null)

    /**
     * Any tag is stored; it is not checked against SUPPORTED. apply() writes asynchronously, but
     * language() sees the new value at once.
     */
    fun setLanguage(context: Context, tag: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(K_LANG, tag).apply()
    }

    /** True once a language choice has been persisted. */
    fun isChosen(context: Context): Boolean = language(context) != null

    /** Wrap [base] with the persisted locale, which also becomes the default locale. */
    fun wrap(base: Context): Context {
        val tag = language(base) ?: return base // no choice yet: keep the base context
        val locale = Locale.forLanguageTag(tag)
        // This changes the process-wide default, affecting locale-dependent formatting everywhere,
        // not just the returned context.
        Locale.setDefault(locale)
        // Copies the configuration so the base context's own configuration is left unchanged.
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(config)
    }
}
