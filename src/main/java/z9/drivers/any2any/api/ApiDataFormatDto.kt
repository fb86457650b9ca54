/*
 * Holds one data format as mapped to and from JSON under explicit @JsonProperty names;
 * displayName, reserved and dataParams are the only non-nullable properties.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Constructor calls that omit them get an empty dataParams list and null timestamps.
 */
data class ApiDataFormatDto(
    @JsonProperty("id")
    val id: String?,
    @JsonProperty("shortName")
    val shortName: String?,
    @JsonProperty("displayName")
    val displayName: String,
    @JsonProperty("fixedData")
    val fixedData: String?,
    @JsonProperty("length")
    val length: Int?,
    @JsonProperty("reserved")
    val reserved: Boolean,
    @JsonProperty("dataParams")
    val dataParams: List<ApiDataFormatDataParamDto> = emptyList(),
    @JsonProperty("mainDataParam")
    val mainDataParam: String?,
    @JsonProperty("createdAt")
    val createdAt: Date? = null,
    @JsonProperty("updatedAt")
    val updatedAt: Date? = null
)
