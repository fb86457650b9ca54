/*
 * Checks that Any2AnyApiJson turns JSON text into event, credential and admin credential DTOs.
 * Each test builds a JSON string, passes it to one of the parser's to… methods, and compares the
 * result with DTOs built by hand, so it relies on those DTOs comparing by value. It covers
 * choosing the data class from the event "type" field and the extension class from
 * "credentialProvider". It also covers ISO-8601 timestamps read as Date, null or absent fields,
 * and failure on an unknown event type.
 */
package z9.drivers.any2any.api

import java.time.Instant
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Any2AnyApiJsonTest {
    private val json = Any2AnyApiJson()

    /**
     * Builds one event object whose envelope fields are fixed; only type and data vary, and the id
     * is "e-" plus the type, e.g. "e-CREDENTIAL_STATUS_CHANGED".
     */
    private fun event(type: String, data: String) =
        """{"id":"e-$type","customerId":"c1","credentialProvider":"LEGIC_CONNECT","type":"$type","objectId":"o1",
        "version":3,"timestamp":"2024-01-01T00:00:00Z","deliveredAt":"2024-01-01T00:00:05Z","data":$data}"""

    @Test
    fun `each event type parses to its EventData subclass`() {
        // One event per type in a single JSON array, so the list parser must pick each element's
        // data class from that element's own "type" field.
        val events = json.toApiEventDtoList("[" + listOf(
            event("LEGIC_CONNECT_READER_DATA_RECEIVED",
                """{"sourceId":{"chipId":"chip","mobileAppId":9,"publicRegistrationId":"pr"},"sourceType":"NFC","messagePayload":"AQI="}"""),
            event("CREDENTIAL_STATUS_CHANGED", """{"refId":"42","credentialType":"USER","status":"DEPLOYED"}"""),
            event("CREDENTIAL_DEVICE_STATUS_CHANGED", """{"credentialId":"cr1","refId":"43","credentialType":"ADMIN","status":"REMOVED"}"""),
        ).joinToString(",") + "]")

        assertEquals(listOf(EventType.LEGIC_CONNECT_READER_DATA_RECEIVED, EventType.CREDENTIAL_STATUS_CHANGED,
            EventType.CREDENTIAL_DEVICE_STATUS_CHANGED), events.map { it.type })
        val first = events[0]
        assertEquals("e-LEGIC_CONNECT_READER_DATA_RECEIVED", first.id)
        assertEquals(3, first.version)
        assertEquals(Date.from(Instant.parse("2024-01-01T00:00:00Z")), first.timestamp)
        assertEquals(Date.from(Instant.parse("2024-01-01T00:00:05Z")), first.deliveredAt)
        assertEquals(LegicConnectReaderDataReceived(ReaderDataReceivedSourceId("chip", 9, "pr"), "NFC", "AQI="), first.data)
        assertEquals(CredentialStatusChanged("42", "USER", CredentialStatus.DEPLOYED), events[1].data)
        assertEquals(CredentialDeviceStatusChanged("cr1", "43", "ADMIN", CredentialStatus.REMOVED), events[2].data)
        // Replacing the quoted deliveredAt value with null checks that a JSON null gives a null
        // Date, while data "{}" still has to parse.
        val undelivered = event("CREDENTIAL_STATUS_CHANGED", "{}").replace("\"2024-01-01T00:00:05Z\"", "null")
        assertNull(json.toApiEventDto(undelivered).deliveredAt)
    }

    @Test
    fun `an unknown event type fails`() {
        val e = assertThrows<Exception> { json.toApiEventDtoList("[" + event("SOMETHING_NEW", "{}") + "]") }
        // The IllegalArgumentException may arrive wrapped by the parser, so the whole cause chain
        // is searched for one whose message names the unknown type.
        val causes = generateSequence<Throwable>(e) { it.cause }.toList()
        assert(causes.any { it is IllegalArgumentException && "SOMETHING_NEW" in it.message.orEmpty() }) { "$causes" }
    }

    @Test
    fun `credential provider extensions parse by provider`() {
        // The second sub-file has no status and must come back as null. The "OTHER" extension
        // carries an unknown field and must fall back to the base extension class instead of
        // failing.
        val dto = json.toApiCredentialDto(
            """{"credentialType":"USER","id":"cr1","nameOnCard":"Alice - Card 1","status":"DEPLOYED","customerId":"c1",
            "providerExtensions":[
              {"credentialProvider":"LEGIC_CONNECT","subFiles":[
                {"fileIdHex":"0A","rawDataHash":"h1","status":"ADDING"},{"fileIdHex":"0B","rawDataHash":"h2"}]},
              {"credentialProvider":"OTHER","whatever":1}]}"""
        )
        assertEquals(CredentialStatus.DEPLOYED, dto.status)
        val ext = dto.providerExtensions!!
        assertEquals(ApiLegicConnectExtensionDto(listOf(
            ApiLegicConnectExtensionSubFileDto("0A", "h1", CredentialStatus.ADDING),
            ApiLegicConnectExtensionSubFileDto("0B", "h2", null))), ext[0])
        // Compares exact classes, since an is-check would also pass for a subclass such as the
        // LEGIC_CONNECT one.
        assertEquals(ApiCredentialExtensionDto::class.java, ext[1].javaClass)
        assertEquals("OTHER", ext[1].credentialProvider)
    }

    @Test
    fun `admin credential LEGIC_CONNECT extension parses configurations and firmwares`() {
        val dto = json.toApiAdminCredentialDto(
            """{"credentialType":"ADMIN","id":"ad1","nameOnCard":"Bob - Admin","status":"AVAILABLE","customerId":"c1",
            "providerExtensions":[{"credentialProvider":"LEGIC_CONNECT",
              "configurations":[{"displayName":"Cfg","fileIdHex":"01","rawDataHash":"hc","status":"DEPLOYED"}],
              "firmwares":[{"version":"1.2","fileIdHex":"02","rawDataHash":"hf","status":"UPDATING"}]}]}"""
        )
        assertEquals(listOf(ApiLegicConnectAdminExtensionDto(
            listOf(ApiLegicConnectAdminExtensionConfigurationFileDto("Cfg", "01", "hc", CredentialStatus.DEPLOYED)),
            listOf(ApiLegicConnectAdminExtensionFirmwareFileDto("1.2", "02", "hf", CredentialStatus.UPDATING)))),
            dto.providerExtensions)
        // refId is absent from the JSON, so it must stay null.
        assertNull(dto.refId)
    }
}
