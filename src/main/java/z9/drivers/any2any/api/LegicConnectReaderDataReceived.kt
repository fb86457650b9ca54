/*
 * Jackson-mapped reader data event; only messagePayload is non-null, and either source field may
 * be null.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class LegicConnectReaderDataReceived (
	@JsonProperty("sourceId") val sourceId: ReaderDataReceivedSourceId?,
	@JsonProperty("sourceType") val sourceType: String?,
	@JsonProperty("messagePayload") val messagePayload: String,
) : EventData()
