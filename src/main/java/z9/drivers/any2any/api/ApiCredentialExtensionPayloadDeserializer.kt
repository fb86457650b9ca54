/*
 * Decodes incoming credential extension payloads by reading the whole tree and branching on
 * "credentialProvider". The LEGIC connect branch builds sub-files from "fileIdHex" and "rawData".
 * Unlike the DTO form, it has no hash and no status. Other providers produce a bare base payload.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class ApiCredentialExtensionPayloadDeserializer : JsonDeserializer<ApiCredentialExtensionPayload>() {
  override fun deserialize(
    p: JsonParser,
    ctxt: DeserializationContext,
  ): ApiCredentialExtensionPayload {
    val node = p.codec.readTree<JsonNode>(p)
    val provider = node["credentialProvider"].asText()
    return when (provider) {
      LEGIC_CONNECT_CREDENTIAL_PROVIDER -> {
        val subFilesNode = node["subFiles"]
        val subFiles =
          subFilesNode.map { subFileNode ->
            ApiLegicConnectExtensionSubFilePayload(
              fileIdHex = subFileNode["fileIdHex"].asText(null),
              rawData = subFileNode["rawData"].asText(null),
            )
          }
        ApiLegicConnectExtensionPayload(subFiles)
      }
      else -> ApiCredentialExtensionPayload(provider)
    }
  }
}
