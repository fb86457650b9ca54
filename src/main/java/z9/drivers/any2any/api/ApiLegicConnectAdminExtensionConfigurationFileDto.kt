/*
 * Jackson-mapped record of one configuration file that carries only a hash of its raw data, plus a
 * credential status.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectAdminExtensionConfigurationFileDto(
    @JsonProperty("displayName")
    val displayName: String,

    @JsonProperty("fileIdHex")
    val fileIdHex: String,

    @JsonProperty("rawDataHash")
    val rawDataHash: String,

    @JsonProperty("status")
    val status: CredentialStatus
)
