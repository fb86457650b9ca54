/*
 * Optional credential holder details, each defaulting to null so that any subset can be built or
 * deserialized.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

data class CredentialMetadata(
    @JsonProperty("photo")         val photo: String? = null,
    @JsonProperty("identifier")    val identifier: String? = null,
    @JsonProperty("classification")val classification: String? = null,
    @JsonProperty("organisation")  val organisation: String? = null,
    @JsonProperty("startDate")     val startDate: Date? = null,
    @JsonProperty("firstName")     val firstName: String? = null,
    @JsonProperty("lastName")      val lastName: String? = null
)
