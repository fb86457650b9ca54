/*
 * Event data reporting a credential's new status; every field is nullable, so Jackson accepts
 * messages that lack any of them.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class CredentialDeviceStatusChanged(
    @JsonProperty("credentialId") val credentialId: String?,
    @JsonProperty("refId")        val refId: String?,
    @JsonProperty("credentialType") val credentialType: String?,
    @JsonProperty("status")       val status: CredentialStatus?
) : EventData()
