/*
 * Turns a JSON object into an ApiCredentialExtensionDto whose concrete type depends on the
 * "credentialProvider" field. For LEGIC_CONNECT_CREDENTIAL_PROVIDER it builds an
 * ApiLegicConnectExtensionDto from each element of "subFiles". Any other provider yields a plain
 * base object holding only the provider string.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ApiCredentialExtensionDtoDeserializer : JsonDeserializer<ApiCredentialExtensionDto>() {
  override fun deserialize(
    p: JsonParser,
    ctxt: DeserializationContext,
  ): ApiCredentialExtensionDto {
    val node = p.codec.readTree<JsonNode>(p)
    // The provider text is matched exactly against the constant. Any unmatched value goes to the
    // else branch.
    val provider = node["credentialProvider"].asText()
    return when (provider) {
      LEGIC_CONNECT_CREDENTIAL_PROVIDER -> {
        val subFilesNode = node["subFiles"]
        val subFiles =
          subFilesNode.map { subFileNode ->
            ApiLegicConnectExtensionSubFileDto(
              fileIdHex = subFileNode["fileIdHex"].asText(null),
              rawDataHash = subFileNode["rawDataHash"].asText(null),
              status =
                if (subFileNode.has("status")) {
                  // The text must equal a CredentialStatus constant name exactly, or valueOf
                  // throws. A missing "status" key leaves the status null.
                  CredentialStatus.valueOf(subFileNode["status"].asText())
                } else {
                  null
                },
            )
          }
        ApiLegicConnectExtensionDto(subFiles)
      }
      else -> ApiCredentialExtensionDto(provider)
    }
  }
}
