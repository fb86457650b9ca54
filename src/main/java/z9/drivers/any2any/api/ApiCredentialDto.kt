package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * A credential.
 *
 * @param credentialType credential type
 * @param id id of this credential
 * @param refId optional client-supplied tag
 * @param nameOnCard card label
 * @param rawData full credential data
 * @param dataParams driver-specific parameters
 * @param recipient credential recipient
 * @param qrcodeText QR code contents
 * @param deepLinkUrl deep link URL
 * @param status credential status
 * @param lastStatusChangeAt time when status was changed the last time
 * @param customerId Z9 customer id
 * @param providerExtensions driver extensions
 * @param createdAt creation time
 * @param updatedAt last update time
 * @param cardProfile alternative card profile to use, optional
 * @param pdfDesign alternative PDF design to use, optional
 * @param dataFormat requested data format
 * @param metadata sundry credential metadata
 */

data class ApiCredentialDto (
  @JsonProperty("credentialType")
  val credentialType: CredentialType,

  @JsonProperty("id")
  val id: String,

  @JsonProperty("refId")
  val refId: String? = null,

  @JsonProperty("nameOnCard")
  val nameOnCard: String,

  @JsonProperty("rawData")
  val rawData: String? = null,

  @JsonProperty("dataParams")
  val dataParams: Map<String, String>? = emptyMap(),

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
  val providerExtensions: List<ApiCredentialExtensionDto>? = emptyList(),

  @JsonProperty("createdAt")
  val createdAt: Date? = null,

  @JsonProperty("updatedAt")
  val updatedAt: Date? = null,

  @JsonProperty("cardProfile")
  val cardProfile: String? = null,

  @JsonProperty("pdfDesign")
  val pdfDesign: String? = null,

  @JsonProperty("dataFormat")
  val dataFormat: String? = null,

  @JsonProperty("metadata")
  val metadata: CredentialMetadata? = null
) {
  /**
   * Overrides the default toString() so that rawData (which may contain sensitive data)
   * does not leak into logs; only its length is printed.
   */
  override fun toString(): String {
    // Omits cardProfile, createdAt, updatedAt, pdfDesign, dataFormat and metadata, so these never
    // appear in logged output. rawData shows as its character count, not bytes of any encoding,
    // and prints "[null bytes]" when absent; a 12-character value prints "[12 bytes]". Every other
    // field, including qrcodeText, deepLinkUrl and recipient, is printed in full. A new field
    // stays out of this output unless it is added here, even though equals and hashCode pick it up
    // automatically.
    return "ApiCredentialDto(" +
      "credentialType=$credentialType, id=$id, refId=$refId, nameOnCard=$nameOnCard, " +
      "rawData=[${rawData?.length} bytes], dataParams=$dataParams, recipient=$recipient, " +
      "qrcodeText=$qrcodeText, deepLinkUrl=$deepLinkUrl, status=$status, " +
      "lastStatusChangeAt=$lastStatusChangeAt, customerId=$customerId, " +
      "providerExtensions=$providerExtensions)"
  }
}
