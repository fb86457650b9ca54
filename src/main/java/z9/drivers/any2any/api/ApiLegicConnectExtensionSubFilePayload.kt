package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unlike the DTO form, this holds rawData itself, so toString is overridden to keep it out of
 * printed output.
 */
data class ApiLegicConnectExtensionSubFilePayload(
    @JsonProperty("fileIdHex") val fileIdHex: String,
    @JsonProperty("rawData") val rawData: String
) {
    // Shows only the length of the raw data, not its content.
    override fun toString(): String {
        return "ApiLegicConnectExtensionSubFilePayload(" +
            "fileIdHex=$fileIdHex, " +
            "rawData=[${rawData.length} bytes]" +
        ")"
    }
}
