package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

// LEGIC Connect extension payload of an admin credential.
data class ApiLegicConnectAdminExtensionPayload(
    @JsonProperty("configurations")
    val configurations: List<ApiLegicConnectAdminExtensionConfigurationFilePayload>,

    @JsonProperty("firmwares")
    val firmwares: List<ApiLegicConnectAdminExtensionFirmwareFilePayload>
) : ApiAdminCredentialExtensionPayload(LEGIC_CONNECT_CREDENTIAL_PROVIDER)
