/*
 * Holds one API event: who it belongs to, its type, object, version and times, plus a
 * type-specific EventData payload.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.util.Date

/**
 * Reading goes through ApiEventDtoDeserializer, which picks the concrete EventData subclass from
 * type.
 */
@JsonDeserialize(using = ApiEventDtoDeserializer::class)
data class ApiEventDto(
    @JsonProperty("id")
    val id: String,
    @JsonProperty("customerId")
    val customerId: String,
    @JsonProperty("credentialProvider")
    val credentialProvider: String,
    @JsonProperty("type")
    val type: EventType,
    @JsonProperty("objectId")
    val objectId: String,
    @JsonProperty("version")
    val version: Int,
    @JsonProperty("timestamp")
    val timestamp: Date,
    @JsonProperty("deliveredAt")
    val deliveredAt: Date?,
    @JsonProperty("data")
    val data: EventData?
)
