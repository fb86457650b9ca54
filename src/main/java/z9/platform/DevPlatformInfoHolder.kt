package z9.platform

/**
 * Gives the DevPlatformInfo of one platform.
 */
interface DevPlatformInfoHolder {
    val instance: DevPlatformInfo
}
