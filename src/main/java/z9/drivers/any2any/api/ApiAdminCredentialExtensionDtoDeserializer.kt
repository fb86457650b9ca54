/*
 * Reads one credential provider extension from JSON and picks its concrete class from the
 * credentialProvider value. The whole object is read into a tree first, so fields can be looked up
 * by name in any order. For LEGIC_CONNECT, the configuration and firmware arrays become file DTOs
 * with their statuses. Any other provider keeps only its name.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ApiAdminCredentialExtensionDtoDeserializer : JsonDeserializer<ApiAdminCredentialExtensionDto>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ApiAdminCredentialExtensionDto {
        val node = p.codec.readTree<JsonNode>(p)
        // The credentialProvider key is required, because get returns null when a key is missing.
        val provider = node.get("credentialProvider").asText()
        return when (provider) {
            // LEGIC_CONNECT extensions carry configuration and firmware file lists
            LEGIC_CONNECT_CREDENTIAL_PROVIDER -> {
                // Each array element becomes one file DTO. asText(null) turns a JSON null into a
                // Kotlin null, and status must be an exact CredentialStatus name or valueOf
                // throws.
                ApiLegicConnectAdminExtensionDto(
                    configurations = node.get("configurations").map { subFileNode ->
                        ApiLegicConnectAdminExtensionConfigurationFileDto(
                            displayName = subFileNode.get("displayName").asText(null),
                            fileIdHex = subFileNode.get("fileIdHex").asText(null),
                            rawDataHash = subFileNode.get("rawDataHash").asText(null),
                            status = subFileNode.get("status").asText().let { CredentialStatus.valueOf(it) },
                        )
                    },
                    firmwares = node.get("firmwares").map { subFileNode ->
                        ApiLegicConnectAdminExtensionFirmwareFileDto(
                            version = subFileNode.get("version").asText(null),
                            fileIdHex = subFileNode.get("fileIdHex").asText(null),
                            rawDataHash = subFileNode.get("rawDataHash").asText(null),
                            status = subFileNode.get("status").asText().let { CredentialStatus.valueOf(it) },
                        )
                    },
                )
            }
            else -> {
                // Unknown providers still deserialize, but every field except the provider name is
                // dropped.
                ApiAdminCredentialExtensionDto(
                    credentialProvider = provider,
                )
            }
        }
    }
}
