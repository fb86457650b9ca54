/*
 * Lists the credential states exchanged as JSON. Each constant's JSON name is fixed by
 * @JsonProperty to a string identical to the constant's own name. Because the annotation sets the
 * wire value, renaming a Kotlin constant while leaving its annotation unchanged keeps the JSON the
 * same.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

enum class CredentialStatus {
    @JsonProperty("NOT_ISSUED") NOT_ISSUED,
    @JsonProperty("UNKNOWN") UNKNOWN,
    @JsonProperty("AVAILABLE") AVAILABLE,
    @JsonProperty("ADDING") ADDING,
    @JsonProperty("DEPLOYED") DEPLOYED,
    @JsonProperty("REMOVED") REMOVED,
    @JsonProperty("UPDATING") UPDATING,
    @JsonProperty("UPDATE_FAILED") UPDATE_FAILED,
    @JsonProperty("REMOVING") REMOVING,
    @JsonProperty("REMOVE_FAILED") REMOVE_FAILED,
    @JsonProperty("ADD_FAILED") ADD_FAILED,
    @JsonProperty("REDEPLOYING") REDEPLOYING,
    @JsonProperty("SUSPENDING") SUSPENDING,
    @JsonProperty("SUSPENDED") SUSPENDED,
    @JsonProperty("RESUMING") RESUMING,
    @JsonProperty("RESUME_FAILED") RESUME_FAILED,
    @JsonProperty("SUSPEND_FAILED") SUSPEND_FAILED,
    @JsonProperty("UNAVAILABLE_SUSPENDED") UNAVAILABLE_SUSPENDED,
}
