/*
 * Checks the paging of pollEvts through the API's events and the message texts. The first test
 * connects a ControllerState by hand to a MockEngine that serves a fixed list of 22 events by
 * offset and limit, calls pollEvts repeatedly and tracks the iterator's offset and the Evts saved.
 * The second checks that Messages holds a text for every EventType and CredentialStatus.
 */
package z9.drivers.any2any

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.cred
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.any2any.api.Any2AnyApi
import z9.drivers.any2any.api.CredentialStatus
import z9.drivers.any2any.api.EventType
import z9.newCred
import z9.om.cred.CredClaimStatus
import z9.om.dev.Dev
import z9.testConfig
import z9.tx

/** Paging through the API's events, and the texts events carry. */
class Any2AnyPollEvtsTest {

    /**
     * Builds one event as JSON; data defaults to a reader payload.
     */
    private fun event(id: Int, type: String, data: String = """{"messagePayload": "00"}""") = """{"id": "e$id", "customerId": "c1", "credentialProvider": "LEGIC_CONNECT", "type": "$type",
        "objectId": "o", "version": 1, "timestamp": "2026-01-01T00:00:00Z", "data": $data}"""

    @Test
    fun badRecordIsSkippedEventsBeforeItAreKeptAndReaderDataIsIgnored() {
        val config = testConfig(null)
        val db = DbFacade(config.jdbcUrl)
        val credUnid = db.newCred("Card")
        // e0 changes the status of the Cred, e1 has a type no enum knows, and e2 to e21 are 20
        // reader events, 22 events in all.
        val events = listOf(event(0, "CREDENTIAL_STATUS_CHANGED", """{"refId": "$credUnid", "status": "DEPLOYED"}"""),
            event(1, "SOME_NEW_TYPE")) + (2..21).map { event(it, "LEGIC_CONNECT_READER_DATA_RECEIVED") }
        // Each request gets the events from offset up to offset+limit, so a page past the end is
        // "[]".
        val engine = MockEngine { request ->
            val (offset, limit) = listOf("offset", "limit").map { request.url.parameters[it]!!.toInt() }
            respond(events.drop(offset).take(limit).joinToString(",", "[", "]"), headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }
        val driver = Any2AnyDriver().apply { run(Z9DaemonGlobals(config, db), ThreadGroup("test")) }
        val controllerState = driver.ControllerState(Dev().apply { unid = 1; name = "Controller" })
        controllerState.api = Any2AnyApi(HttpClient(engine), "http://api.test", "key")
        controllerState.domain2api = Domain2Any2AnyApiDataModel("c1", "")

        // The first poll stops at offset 1 after e0 and writes CLAIMED to the Cred.
        driver.pollEvts(controllerState)
        assertEquals(1, controllerState.pollEvtsIterator!!.offset)
        assertEquals(CredClaimStatus.CLAIMED, db.cred(credUnid).cardPin.claimStatus)
        driver.pollEvts(controllerState)
        // The second poll moves from 1 to 2, past the unknown type e1.
        assertEquals(2, controllerState.pollEvtsIterator!!.offset)
        driver.pollEvts(controllerState)
        // The third poll takes the 20 reader events and reaches 22, and hasMore is still true.
        assertEquals(22, controllerState.pollEvtsIterator!!.offset)
        assertTrue(controllerState.pollEvtsIterator!!.hasMore())
        // The fourth poll gets an empty page, after which hasMore is false.
        driver.pollEvts(controllerState)
        assertFalse(controllerState.pollEvtsIterator!!.hasMore())
        // Only e0 became an Evt; reader events and the bad record saved none.
        assertEquals(1L, db.tx { it.createQuery("select count(e) from Evt e").uniqueResult() })
    }

    @Test
    fun everyEventTypeAndCredentialStatusHasAText() {
        // The key is "Any2Any.EventType." plus the constant name, and each failure message names
        // the constant.
        EventType.values().forEach { assertTrue(Messages.hasString(null, "Any2Any.EventType.$it"), "$it") }
        CredentialStatus.values().forEach { assertTrue(Messages.hasString(null, "Any2Any.CredentialStatus.$it"), "$it") }
        assertEquals("Deployed", Messages.getString("Any2Any.CredentialStatus.DEPLOYED"))
    }
}
