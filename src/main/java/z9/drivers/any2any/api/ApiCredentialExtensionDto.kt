package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Provider extension.
 *
 * @param credentialProvider extension provider
 */
@JsonDeserialize(using = ApiCredentialExtensionDtoDeserializer::class)
open class ApiCredentialExtensionDto(
    @JsonProperty("credentialProvider")
    val credentialProvider: String,
)
