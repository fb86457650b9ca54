/*
 * Looks up strings from the z9.drivers.any2any.messages bundle through MultiLocaleMessages. The
 * key-only getString uses the default locale, which is how toEvtBuilder gets its event and status
 * text.
 */
package z9.drivers.any2any

import java.util.Locale
import z9.presentation.MultiLocaleMessages

object Messages {

    private const val BUNDLE_NAME = "z9.drivers.any2any.messages"

    private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages.javaClass)

    fun getString(key: String): String {
        return multiLocaleMessages.getString_DefaultLocale(key)
    }

    fun getString(locale: Locale?, key: String): String {
        return multiLocaleMessages.getString(locale, key)
    }

    fun hasString(locale: Locale?, key: String): Boolean {
        return multiLocaleMessages.hasString(locale, key)
    }

}
