/*
 * Same provider constant as the DTO, but its sub-files carry rawData rather than rawDataHash and
 * status.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectExtensionPayload(
    @JsonProperty("subFiles") val subFiles: List<ApiLegicConnectExtensionSubFilePayload>
) : ApiCredentialExtensionPayload(LEGIC_CONNECT_CREDENTIAL_PROVIDER)
