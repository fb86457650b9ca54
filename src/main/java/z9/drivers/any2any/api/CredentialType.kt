/*
 * Credential kinds USER, ADMIN and WALLET, each serialized under its own name.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

enum class CredentialType {
    @JsonProperty("USER") USER,
    @JsonProperty("ADMIN") ADMIN,
    @JsonProperty("WALLET") WALLET,
}
