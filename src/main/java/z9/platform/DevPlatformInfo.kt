package z9.platform

import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevPlatform

/**
 * What the daemon knows of one platform: the creation templates its devices are made from.
 */
class DevPlatformInfo(val devPlatform: DevPlatform, private val factories: Map<DevCreationTemplateType, Class<out DevCreationTemplateFactory>>) {

    /**
     * Throws IllegalArgumentException for a template this platform does not have.
     */
    fun createDev(type: DevCreationTemplateType): Dev {
        val factory = factories[type] ?: throw IllegalArgumentException("$devPlatform has no creation template $type")
        // A new factory per call, through its no-argument constructor; a factory without one fails
        // by reflection.
        return factory.getDeclaredConstructor().newInstance().createDev()
    }
}
