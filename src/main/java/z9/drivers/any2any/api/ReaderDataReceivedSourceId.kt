/*
 * Source identifier for reader events; all three fields are nullable, so any of them may arrive
 * empty.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ReaderDataReceivedSourceId(
	@JsonProperty("chipId") val chipId: String?,
	@JsonProperty("mobileAppId") val mobileAppId: Int?,
	@JsonProperty("publicRegistrationId") val publicRegistrationId: String?,
)
