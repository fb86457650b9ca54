package z9.presentation

import java.util.Locale
import java.util.ResourceBundle

/**
 * One resource bundle, looked up per locale through the class loader of clazz. A null locale is
 * the default locale.
 */
class MultiLocaleMessages(private val bundleName: String, private val clazz: Class<*>) {

    /**
     * ResourceBundle caches bundles, so a lookup per call does not reload files.
     */
    private fun bundle(locale: Locale?): ResourceBundle =
        ResourceBundle.getBundle(bundleName, locale ?: Locale.getDefault(), clazz.classLoader)

    fun getString_DefaultLocale(key: String): String = getString(null, key)

    /**
     * Throws MissingResourceException for an absent key; hasString tests first.
     */
    fun getString(locale: Locale?, key: String): String = bundle(locale).getString(key)

    fun hasString(locale: Locale?, key: String): Boolean = bundle(locale).containsKey(key)
}
