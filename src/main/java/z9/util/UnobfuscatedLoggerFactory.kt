package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The context is picked for the class loader of clazz, not the caller's current context.
 */
object UnobfuscatedLoggerFactory {
    /**
     * The logger is named from the package and name given, not from the class, so it keeps its
     * name when the class is renamed.
     */
    fun getLogger(clazz: Class<*>, pkg: String, name: String): Logger =
        LogManager.getContext(clazz.classLoader, false).getLogger("$pkg.$name")
}
