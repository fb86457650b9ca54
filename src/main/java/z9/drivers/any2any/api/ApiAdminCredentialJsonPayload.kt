package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Request body for creating a credential; only customerId is required. A missing
 * providerExtensions defaults to an empty list, but an explicit JSON null still yields null.
 */
data class ApiAdminCredentialJsonPayload (
  /**
   * Z9 customer ID
   */
  @JsonProperty("customerId")
  val customerId: String,

  /**
   * Optional caller-supplied tag
   */
  @JsonProperty("refId")
  val refId: String? = null,

  /**
   * Alternative PDF design (if any)
   */
  @JsonProperty("pdfDesign")
  val pdfDesign: String? = null,

  /**
   * Card label
   */
  @JsonProperty("nameOnCard")
  val nameOnCard: String? = null,

  /**
   * Recipient (if any)
   */
  @JsonProperty("recipient")
  val recipient: CredentialRecipientPayload? = null,

  /**
   * Provider extensions (if any)
   */
  @JsonProperty("providerExtensions")
  val providerExtensions: List<ApiAdminCredentialExtensionPayload>? = emptyList()
)
