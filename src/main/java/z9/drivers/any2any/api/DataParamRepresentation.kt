/*
 * Names the representations a data parameter may use: BASE64, BCD, NUMERIC, ASCII and HEX.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

enum class DataParamRepresentation {
    @JsonProperty("BASE64") BASE64,
    @JsonProperty("BCD") BCD,
    @JsonProperty("NUMERIC") NUMERIC,
    @JsonProperty("ASCII") ASCII,
    @JsonProperty("HEX") HEX,
}
