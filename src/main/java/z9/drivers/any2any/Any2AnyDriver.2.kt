package z9.drivers.any2any

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Logger is file-private, so it serves only code in this file; the package name is passed
 * explicitly rather than taken from the class.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Any2AnyDriver::class.java, "z9.drivers.any2any", "Any2AnyDriver")
