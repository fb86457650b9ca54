/*
 * Starts the daemon through TestDaemon and checks what the start creates and how healthCheck
 * reacts. It tests the case where the API answers, where no one listens on the API port, and where
 * the daemon's threads have been stopped.
 */
package z9.daemon

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import z9.Any2AnyStub
import z9.TestDaemon
import z9.eventually
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.testConfig
import z9.tx

/** The start and the health check. */
class Z9DaemonTest {

    @Test
    fun startMakesThePlaceholderControllerOnce() {
        // The same config means the same database name for both daemons.
        val config = testConfig(null)
        // The first daemon is closed before the second one starts on that database. The single()
        // below then shows that the second start did not add another placeholder Dev.
        TestDaemon(config).close()
        TestDaemon(config).use { daemon ->
            val controller = daemon.db.tx { it.createQuery("from Dev", Dev::class.java).list() }.single()
            assertEquals(DevPlatform.ANY2ANY_LOOP, controller.devPlatform)
            assertEquals(DevMod.IO_CONTROLLER_ANY2ANY_PLACEHOLDER, controller.devMod)
            assertNull(controller.address)
            assertNull(controller.password)
        }
    }

    @Test
    fun healthCheckPassesWhileTheApiAnswersAndFailsOnTheThirdMissInARow() {
        Any2AnyStub("c1").use { stub ->
            TestDaemon(testConfig(stub)).use { assertDoesNotThrow { it.driver.healthCheck() } }
        }
        // Opens a free port and closes it at once, so the URL points at a port where nothing
        // listens.
        val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        TestDaemon(testConfig(null).apply { any2AnyDriverConfig.apiUrl = deadUrl }).use { daemon ->
            daemon.driver.healthCheck()
            daemon.driver.healthCheck()
            assertThrows<IllegalStateException> { daemon.driver.healthCheck() }
        }
    }

    @Test
    fun healthCheckFailsOnceAControllerThreadHasDied() {
        Any2AnyStub("c1").use { stub ->
            val daemon = TestDaemon(testConfig(stub))
            daemon.driver.healthCheck()
            // Closing interrupts the daemon's threads. The as? cast gives null for no exception or
            // for another type, so eventually keeps polling until healthCheck throws
            // IllegalStateException.
            daemon.close()
            eventually { runCatching { daemon.driver.healthCheck() }.exceptionOrNull() as? IllegalStateException }
        }
    }
}
