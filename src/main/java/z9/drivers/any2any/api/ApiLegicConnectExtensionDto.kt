/*
 * Jackson data class listing sub-files, passing LEGIC_CONNECT_CREDENTIAL_PROVIDER to its
 * ApiCredentialExtensionDto base.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectExtensionDto(
    @JsonProperty("subFiles") val subFiles: List<ApiLegicConnectExtensionSubFileDto>
) : ApiCredentialExtensionDto(LEGIC_CONNECT_CREDENTIAL_PROVIDER)
