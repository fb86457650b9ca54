/*
 * Subtype of EventData with nullable refId, status and credentialType, the last held as a plain
 * String.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class CredentialStatusChanged(
    @JsonProperty("refId") val refId: String?,
    @JsonProperty("credentialType") val credentialType: String?,
    @JsonProperty("status") val status: CredentialStatus?,
) : EventData()
