/*
 * Holds only the email and phoneNumber fields, both optional and null by default.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class CredentialRecipientPayload(
    @JsonProperty("email") val email: String? = null,
    @JsonProperty("phoneNumber") val phoneNumber: String? = null,
)
