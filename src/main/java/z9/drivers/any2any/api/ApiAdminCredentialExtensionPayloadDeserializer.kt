/*
 * Reads one provider extension payload from JSON and picks its class from credentialProvider, as
 * the DTO deserializer does. Here, LEGIC_CONNECT files carry rawData rather than a hash and have
 * no status field.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ApiAdminCredentialExtensionPayloadDeserializer : JsonDeserializer<ApiAdminCredentialExtensionPayload>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ApiAdminCredentialExtensionPayload {
        val node = p.codec.readTree<JsonNode>(p)
        // A missing credentialProvider makes get return null, so the key is required.
        val provider = node.get("credentialProvider").asText()
        return when (provider) {
            // LEGIC_CONNECT extensions carry configuration and firmware file lists
            LEGIC_CONNECT_CREDENTIAL_PROVIDER -> {
                // The configurations and firmwares arrays must both be present. Each element
                // becomes one file payload, and JSON null fields are read as Kotlin null.
                ApiLegicConnectAdminExtensionPayload(
                    configurations = node.get("configurations").map { subFileNode ->
                        ApiLegicConnectAdminExtensionConfigurationFilePayload(
                            displayName = subFileNode.get("displayName").asText(null),
                            fileIdHex = subFileNode.get("fileIdHex").asText(null),
                            rawData = subFileNode.get("rawData").asText(null),
                        )
                    },
                    firmwares = node.get("firmwares").map { subFileNode ->
                        ApiLegicConnectAdminExtensionFirmwareFilePayload(
                            version = subFileNode.get("version").asText(null),
                            fileIdHex = subFileNode.get("fileIdHex").asText(null),
                            rawData = subFileNode.get("rawData").asText(null),
                        )
                    },
                )
            }
            else -> {
                // Any other provider yields the base payload, and its remaining fields are
                // dropped.
                ApiAdminCredentialExtensionPayload(
                    credentialProvider = provider,
                )
            }
        }
    }
}
