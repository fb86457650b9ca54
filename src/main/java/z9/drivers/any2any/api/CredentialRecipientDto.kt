/*
 * Holds four optional strings, each bound by Jackson to the JSON key of the same name and null by
 * default.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class CredentialRecipientDto(
    @JsonProperty("email") val email: String? = null,
    @JsonProperty("phoneNumber") val phoneNumber: String? = null,
    @JsonProperty("emailSentTo") val emailSentTo: String? = null,
    @JsonProperty("smsSentTo") val smsSentTo: String? = null,
)
