/*
 * Order lifecycle states for JSON exchange; Jackson reads and writes each constant as exactly its
 * own uppercase name.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

enum class OrderStatus {
	@JsonProperty("DRAFT") DRAFT,
	@JsonProperty("QUEUED") QUEUED, // 'bestellt'
	@JsonProperty("PROCESSING") PROCESSING, // 'in Produktion'
	@JsonProperty("CANCELLED") CANCELLED, // 'bestellstorniert'
	@JsonProperty("ISSUED") ISSUED, // 'ausgelagert'
	@JsonProperty("ERROR") ERROR // 'Fehler'
}
