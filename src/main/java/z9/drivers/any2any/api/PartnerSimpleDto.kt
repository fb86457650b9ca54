/*
 * Minimal JSON partner record: id and name are required, while maxDepth and deleted default to
 * null when omitted.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class PartnerSimpleDto(
	@JsonProperty("id") val id: String,
	@JsonProperty("name") val name: String,
	@JsonProperty("maxDepth") val maxDepth: Int? = null,
	@JsonProperty("deleted") val deleted: Boolean? = null,
)
