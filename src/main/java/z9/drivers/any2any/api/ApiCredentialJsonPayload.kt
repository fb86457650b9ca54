/*
 * Request body for creating a credential. "customerId" is the only property without a default.
 * Optional fields default to null, while dataParams and providerExtensions default to empty
 * collections. Each providerExtensions element is decoded by the payload deserializer named on
 * ApiCredentialExtensionPayload, so LEGIC connect entries arrive as their subclass.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiCredentialJsonPayload(
  @JsonProperty("customerId") val customerId: String,
  @JsonProperty("refId") val refId: String? = null,
  @JsonProperty("cardProfile") val cardProfile: String? = null,
  @JsonProperty("pdfDesign") val pdfDesign: String? = null,
  @JsonProperty("nameOnCard") val nameOnCard: String? = null,
  @JsonProperty("dataFormat") val dataFormat: String? = null,
  @JsonProperty("rawData") val rawData: String? = null,
  @JsonProperty("recipient") val recipient: CredentialRecipientPayload? = null,
  @JsonProperty("dataParams") val dataParams: Map<String, String>? = mapOf(),
  @JsonProperty("autogenerateMainDataParam") val autogenerateMainDataParam: Boolean? = null,
  @JsonProperty("providerExtensions") val providerExtensions: List<ApiCredentialExtensionPayload>? = listOf(),
  @JsonProperty("metadata") val metadata: CredentialMetadata? = null,
) {
  /**
   * Overrides the generated toString so that customerId and metadata are left out. rawData appears
   * only as its length: "abcd" prints as "[4 bytes]", and null prints as "[null bytes]". The
   * length counts string characters.
   */
  override fun toString(): String =
    "ApiCredentialJsonPayload(" +
      "refId=$refId, " +
      "cardProfile=$cardProfile, " +
      "pdfDesign=$pdfDesign, " +
      "nameOnCard=$nameOnCard, " +
      "dataFormat=$dataFormat, " +
      "rawData=[${rawData?.length} bytes], " +
      "recipient=$recipient, " +
      "dataParams=$dataParams, " +
      "autogenerateMainDataParam=$autogenerateMainDataParam, " +
      "providerExtensions=$providerExtensions" +
      ")"
}
