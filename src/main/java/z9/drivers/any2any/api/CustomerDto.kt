/*
 * Describes a customer as JSON and links it to its partner through PartnerSimpleDto. Only id,
 * name, partner and enforceSecuredDataUniqueness have no defaults, so they must be given when
 * constructing. The logo URLs, configuration and design IDs, and the createdAt and updatedAt
 * timestamps are optional and default to null.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

data class CustomerDto(
    @JsonProperty("id") val id: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("partner") val partner: PartnerSimpleDto,
    @JsonProperty("logoUrl") val logoUrl: String? = null,
    @JsonProperty("appLogoUrl") val appLogoUrl: String? = null,
    @JsonProperty("appConfigId") val appConfigId: String? = null,
    @JsonProperty("defaultCardProfileId") val defaultCardProfileId: String? = null,
    @JsonProperty("defaultPdfDesignId") val defaultPdfDesignId: String? = null,
    @JsonProperty("enforceSecuredDataUniqueness") val enforceSecuredDataUniqueness: Boolean,
    @JsonProperty("createdAt") val createdAt: Date? = null,
    @JsonProperty("updatedAt") val updatedAt: Date? = null,
)
