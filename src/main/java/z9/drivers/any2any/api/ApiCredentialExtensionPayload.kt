/*
 * Base credential extension carrying only the provider name. Jackson decodes it through a custom
 * deserializer that may return a subclass.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = ApiCredentialExtensionPayloadDeserializer::class)
open class ApiCredentialExtensionPayload(
  @JsonProperty("credentialProvider") val credentialProvider: String,
)
