/*
 * Base type for an incoming provider extension payload; its deserializer picks the subtype from
 * credentialProvider.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = ApiAdminCredentialExtensionPayloadDeserializer::class)
open class ApiAdminCredentialExtensionPayload(
    @JsonProperty("credentialProvider")
    val credentialProvider: String,
)
