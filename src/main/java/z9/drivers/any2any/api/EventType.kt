/*
 * Lists three event kinds, each serialized by @JsonProperty under a string identical to its
 * constant name.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

enum class EventType {
    @JsonProperty("LEGIC_CONNECT_READER_DATA_RECEIVED") LEGIC_CONNECT_READER_DATA_RECEIVED,
    @JsonProperty("CREDENTIAL_STATUS_CHANGED") CREDENTIAL_STATUS_CHANGED,
    @JsonProperty("CREDENTIAL_DEVICE_STATUS_CHANGED") CREDENTIAL_DEVICE_STATUS_CHANGED,
}
