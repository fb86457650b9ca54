/*
 * Jackson-mapped record of one firmware file that carries its raw data as a string, with toString
 * overridden so the data class's generated text never includes those contents.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiLegicConnectAdminExtensionFirmwareFilePayload(
    @JsonProperty("version")
    val version: String,

    @JsonProperty("fileIdHex")
    val fileIdHex: String,

    @JsonProperty("rawData")
    val rawData: String
) {
    // Raw data is reported by length only
    override fun toString(): String {
        return "ApiLegicConnectAdminExtensionFirmwareFilePayload(version=$version, fileIdHex=$fileIdHex, rawData=[${rawData.length} bytes])"
    }
}
