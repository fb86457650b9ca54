/*
 * Jackson-mapped record of one firmware file, by version and hex file id, with a raw-data hash and
 * status.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectAdminExtensionFirmwareFileDto(
    @JsonProperty("version")
    val version: String,

    @JsonProperty("fileIdHex")
    val fileIdHex: String,

    @JsonProperty("rawDataHash")
    val rawDataHash: String,

    @JsonProperty("status")
    val status: CredentialStatus
)
