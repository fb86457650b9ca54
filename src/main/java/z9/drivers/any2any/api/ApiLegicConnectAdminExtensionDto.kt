package z9.drivers.any2any.api

import com.fasterxml.jackson.annotation.JsonProperty

// LEGIC Connect extension of an admin credential.
data class ApiLegicConnectAdminExtensionDto(
    @JsonProperty("configurations")
    val configurations: List<ApiLegicConnectAdminExtensionConfigurationFileDto>,

    @JsonProperty("firmwares")
    val firmwares: List<ApiLegicConnectAdminExtensionFirmwareFileDto>
) : ApiAdminCredentialExtensionDto(LEGIC_CONNECT_CREDENTIAL_PROVIDER)
