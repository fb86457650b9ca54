/*
 * Carries one credential as JSON for the admin API, with each property bound to the key of the
 * same name. Its providerExtensions elements go through
 * ApiAdminCredentialExtensionDtoDeserializer, so a LEGIC_CONNECT entry is read as its subtype.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Only credentialType, id, nameOnCard, status and customerId lack defaults, so Kotlin callers may
 * omit every other property.
 */
data class ApiAdminCredentialDto(
    @JsonProperty("credentialType")
    val credentialType: CredentialType,
    @JsonProperty("id")
    val id: String,
    @JsonProperty("refId")
    val refId: String? = null,
    @JsonProperty("nameOnCard")
    val nameOnCard: String,
    @JsonProperty("recipient")
    val recipient: CredentialRecipientDto? = null,
    @JsonProperty("qrcodeText")
    val qrcodeText: String? = null,
    @JsonProperty("deepLinkUrl")
    val deepLinkUrl: String? = null,
    @JsonProperty("status")
    val status: CredentialStatus,
    @JsonProperty("lastStatusChangeAt")
    val lastStatusChangeAt: Date? = null,
    @JsonProperty("customerId")
    val customerId: String,
    @JsonProperty("providerExtensions")
    val providerExtensions: List<ApiAdminCredentialExtensionDto>? = emptyList(),
    @JsonProperty("createdAt")
    val createdAt: Date? = null,
    @JsonProperty("updatedAt")
    val updatedAt: Date? = null,
    @JsonProperty("pdfDesign")
    val pdfDesign: String? = null,
)
