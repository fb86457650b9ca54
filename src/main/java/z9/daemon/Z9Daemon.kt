/*
 * Starts the daemon from the JSON config named by the first argument: it opens the database,
 * creates the Any2Any Loop placeholder controller if none is stored, and runs the Any2Any driver
 * on threads in the "drivers" group. The main thread then wakes once a minute and asks the driver
 * for a health check. A failed check is logged, and the loop goes on.
 */
package z9.daemon

import java.io.File
import z9.config.Z9DaemonConfig
import z9.db.DbFacade
import z9.drivers.any2any.Any2AnyDriver
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.platform.any2any.Any2AnyLoopDevPlatformInfoHolder
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(Z9DaemonGlobals::class.java, "z9.daemon", "Z9Daemon")

/**
 * Starts the daemon with the JSON config file named on the command line, then checks the
 * driver's health once a minute.
 */
fun main(args: Array<String>) {
    // With no argument, startup stops with an exception before any file or database is opened.
    val configFile = File(args.firstOrNull() ?: throw IllegalArgumentException("usage: Z9Daemon <config.json>"))
    val driver = start(Z9DaemonConfig.read(configFile))
    while (true) {
        // The sleep comes first, so the first check runs one minute after the driver has started.
        Thread.sleep(60 * 1000L)
        try {
            driver.healthCheck()
        }
        catch (e: Exception) {
            logger.error("healthCheck: $e", e)
        }
    }
}

/**
 * Opens the database, makes the Any2Any Loop placeholder controller when there is none, and runs
 * the driver.
 */
fun start(config: Z9DaemonConfig, threadGroup: ThreadGroup = ThreadGroup("drivers")): Any2AnyDriver {
    val dbFacade = DbFacade(config.jdbcUrl)
    createPlaceholderController(dbFacade)
    val driver = Any2AnyDriver()
    driver.run(Z9DaemonGlobals(config, dbFacade), threadGroup)
    return driver
}

private fun createPlaceholderController(dbFacade: DbFacade) {
    val session = dbFacade.openSessionNoCache()
    try {
        session.beginTransaction()
        val controllers = session.createQuery("from Dev d where d.devPlatform = :devPlatform and d.devMod = :devMod", Dev::class.java)
            .setParameter("devPlatform", DevPlatform.ANY2ANY_LOOP).setParameter("devMod", DevMod.IO_CONTROLLER_ANY2ANY_PLACEHOLDER).list()
        // On later starts the stored placeholder is found and nothing is created, so one database
        // gets one placeholder.
        if (controllers.isEmpty()) {
            val dev = Any2AnyLoopDevPlatformInfoHolder().instance.createDev(DevCreationTemplateType.IO_CONTROLLER_ANY2ANY_PLACEHOLDER)
            session.save(dev)
            DbFacade.flushAndCommit(session)
            logger.info("created placeholder controller '${dev.name}' unid=${dev.unid}")
        }
    }
    finally {
        // When a controller already exists, the transaction is still open here, and closeSession
        // rolls it back. It also rolls back when the query or save throws.
        dbFacade.closeSession(session)
    }
}
