/*
 * Builds an ApiEventDto by hand from a JSON tree. The common event fields are read first, then the
 * event type chooses which EventData subclass to build from the nested data object. Fields inside
 * data are optional and become null when absent, so the data value built here is never null
 * itself.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.time.Instant
import java.util.Date

internal class ApiEventDtoDeserializer : JsonDeserializer<ApiEventDto>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ApiEventDto {
        // Reads the whole event object as a tree so that fields can be looked up by name in any
        // order.
        val node = p.codec.readTree<JsonNode>(p)
        val id = node["id"].asText()
        val customerId = node["customerId"].asText()
        val credentialProvider = node["credentialProvider"].asText()
        // The type text must match an EventType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        val type = EventType.valueOf(node["type"].asText())
        val objectId = node["objectId"].asText()
        val version = node["version"].asInt()
        // The timestamp must be ISO-8601 instant text, since Instant.parse throws on any other
        // format.
        val timestamp = Date.from(Instant.parse(node["timestamp"].asText()))
        // An absent or JSON null deliveredAt (an event not delivered yet) gives null.
        val deliveredAt = node["deliveredAt"]?.takeUnless { it.isNull }?.let { Date.from(Instant.parse(it.asText())) }

        // With no else branch, this when must list every EventType constant to compile.
        val data: EventData = when (type) {
            EventType.LEGIC_CONNECT_READER_DATA_RECEIVED -> {
                val sourceId = node["data"]?.get("sourceId")?.let {
                    ReaderDataReceivedSourceId(
                        it.get("chipId")?.asText(),
                        it.get("mobileAppId")?.asInt(),
                        it.get("publicRegistrationId")?.asText()
                    )
                }
                val sourceType = node["data"]?.get("sourceType")?.asText()
                // A missing payload becomes an empty string rather than null.
                val messagePayload = node["data"]?.get("messagePayload")?.asText() ?: ""
                LegicConnectReaderDataReceived(sourceId, sourceType, messagePayload)
            }

            EventType.CREDENTIAL_STATUS_CHANGED -> {
                val refId = node["data"]?.get("refId")?.asText()
                val credentialType = node["data"]?.get("credentialType")?.asText()
                val status = node["data"]?.get("status")?.asText()
                // An absent status gives null; a present one must name a CredentialStatus
                // constant, or valueOf throws.
                CredentialStatusChanged(refId, credentialType, status?.let { CredentialStatus.valueOf(it) })
            }

            EventType.CREDENTIAL_DEVICE_STATUS_CHANGED -> {
                val credentialId = node["data"]?.get("credentialId")?.asText()
                val refId = node["data"]?.get("refId")?.asText()
                val credentialType = node["data"]?.get("credentialType")?.asText()
                val status = node["data"]?.get("status")?.asText()
                CredentialDeviceStatusChanged(
                    credentialId,
                    refId,
                    credentialType,
                    status?.let { CredentialStatus.valueOf(it) })
            }
        }

        return ApiEventDto(id, customerId, credentialProvider, type, objectId, version, timestamp, deliveredAt, data)
    }
}
