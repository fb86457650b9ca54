/*
 * One sub-file entry keyed by fileIdHex, holding only a hash of its raw data; status may be null.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectExtensionSubFileDto(
    @JsonProperty("fileIdHex") val fileIdHex: String,
    @JsonProperty("rawDataHash") val rawDataHash: String,
    @JsonProperty("status") val status: CredentialStatus?
)
