/*
 * Calls the driver's steps directly instead of running the daemon. Each test builds an
 * Any2AnyDriver over a fresh database and wraps a Dev that was never saved in a ControllerState.
 * It then calls doConnect or doLoadCache, or calls Any2AnyApi directly, against the Python API
 * script. The config object stays shared with the driver, and these tests change it between
 * connects and expect the next connect to use the new values.
 */
package z9.drivers.any2any

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.Any2AnyStub
import z9.config.Z9DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.any2any.api.Any2AnyApi
import z9.om.dev.Dev
import z9.om.dev.state.CommOfflineReason
import z9.testConfig
import z9.webserver.HttpStatusCodeException

/** Connecting to the API and picking the customer, loading the cache, listing the data formats. */
class Any2AnyConnectTest {

    /** A driver run on a database without controllers, so that no thread of its own connects. */
    private fun driver(config: Z9DaemonConfig) = Any2AnyDriver().apply { run(Z9DaemonGlobals(config, DbFacade(config.jdbcUrl)), ThreadGroup("test")) }

    /**
     * Creates a new ControllerState for each call and connects it, so earlier connects leave no
     * state behind. The state is returned so the test can read domain2api and cache.
     */
    private fun Any2AnyDriver.connect(controller: Dev = Dev().apply { unid = 1; name = "Controller" }) =
        ControllerState(controller).also { doConnect(it) }

    @Test
    fun customerIsTheConfiguredOneOrTheOnlyOneTheApiLists() {
        Any2AnyStub("c1", "c2").use { two ->
            val config = testConfig(two)
            val driver = driver(config)
            // With customerId "c1" configured and two customers listed, the configured one is
            // used.
            assertEquals("c1", (driver.connect().domain2api as Domain2Any2AnyApiDataModel).customerId)
            config.any2AnyDriverConfig.customerId = "c3"
            // The script lists no customer c3, so the connect fails with HttpStatusCodeException
            // status 404.
            assertEquals(404, assertThrows<HttpStatusCodeException> { driver.connect() }.status)
            config.any2AnyDriverConfig.customerId = null
            // With no configured customer, two listed customers are an error rather than a choice.
            assertEquals("Multiple customers returned by API: 2", assertThrows<Exception> { driver.connect() }.message)
        }
        Any2AnyStub("solo").use { one ->
            val driver = driver(testConfig(one).apply { any2AnyDriverConfig.customerId = null })
            assertEquals("solo", (driver.connect().domain2api as Domain2Any2AnyApiDataModel).customerId)
        }
        Any2AnyStub().use { none ->
            val driver = driver(testConfig(none).apply { any2AnyDriverConfig.customerId = null })
            assertEquals("No customers returned by API", assertThrows<Exception> { driver.connect() }.message)
        }
    }

    @Test
    fun controllerAddressPortAndPasswordOverrideTheConfigAndNoKeyIsAnAuthenticationFailure() {
        Any2AnyStub("c1").use { stub ->
            val config = testConfig(null)
            val driver = driver(config)
            // testConfig(null) leaves the key null and the URL at its fallback. Connecting without
            // a key fails with the AUTHENTICATION reason.
            assertEquals(CommOfflineReason.AUTHENTICATION, assertThrows<CommOfflineReasonException> { driver.connect() }.reason)
            val controller = Dev().apply {
                unid = 1
                name = "Controller"
                address = "127.0.0.1"
                port = stub.url.substringAfterLast(':').toInt()
                password = stub.apiKey
                isDisableEncryption = true
            }
            // The config key is now wrong and the config URL still points elsewhere. A successful
            // connect therefore shows that the controller's address, port and password were used
            // instead.
            config.any2AnyDriverConfig.apiKey = "not the key"
            assertEquals("c1", (driver.connect(controller).domain2api as Domain2Any2AnyApiDataModel).customerId)
        }
    }

    @Test
    fun cacheHoldsTheCredentialsTheApiLists() {
        Any2AnyStub("c1").use { stub ->
            val body = """{"customerId": "c1", "refId": "7", "nameOnCard": "N", "recipient": {"email": "a@example.com"}}"""
            // The same body is posted to both lists, so each holds one entry with refId "7".
            stub.call("POST", "/api/v1/credentials", body)
            stub.call("POST", "/api/v1/admin-credentials", body)
            val driver = driver(testConfig(stub))
            val controllerState = driver.connect()
            driver.doLoadCache(controllerState)
            val cache = controllerState.cache!!
            assertEquals(listOf("7"), cache.allApiCredentialDto.map { it.refId })
            assertEquals(listOf("7"), cache.allApiAdminCredentialDto.map { it.refId })
        }
    }

    @Test
    fun dataFormatsAreListed() {
        Any2AnyStub("c1").use { stub ->
            val formats = Any2AnyApi(HttpClient(CIO), stub.url, stub.apiKey).getDataFormats()
            // The script lists three formats in this order; the third, WIEGAND_SENSOR, has two
            // data params.
            assertEquals(listOf("RAW", "32BIT_UID", "WIEGAND_SENSOR"), formats.map { it.shortName })
            assertEquals(listOf("siteCode", "cardNumber"), formats[2].dataParams.map { it.name })
        }
    }
}
