/*
 * Jackson-mapped record of one configuration file that carries its raw data as a string, while its
 * toString replaces the generated one so those contents are left out.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectAdminExtensionConfigurationFilePayload(
    @JsonProperty("displayName")
    val displayName: String,

    @JsonProperty("fileIdHex")
    val fileIdHex: String,

    @JsonProperty("rawData")
    val rawData: String
) {
    // Raw data is reported by length only
    override fun toString(): String {
        return "ApiLegicConnectAdminExtensionConfigurationFilePayload(displayName=$displayName, fileIdHex=$fileIdHex, rawData=[${rawData.length} bytes])"
    }
}
