/*
 * Describes one named parameter of a data format: where it sits (offset, length), how it is
 * represented, and an optional default value.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiDataFormatDataParamDto(
  @JsonProperty("name") val name: String,
  @JsonProperty("offset") val offset: Int,
  @JsonProperty("length") val length: Int,
  @JsonProperty("representation") val representation: DataParamRepresentation,
  @JsonProperty("defaultValue") val defaultValue: String?,
)
