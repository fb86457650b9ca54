/*
 * Collects creation template factories for one platform and turns them into a DevPlatformInfo.
 */
package z9.platform

import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

class DevPlatformInfoBuilder(private val devPlatform: DevPlatform) {
    /**
     * Adding a type twice keeps the last factory. build passes this same map to DevPlatformInfo,
     * which keeps it.
     */
    private val factories = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateFactory>>()

    fun add(type: DevCreationTemplateType, factory: Class<out DevCreationTemplateFactory>): DevPlatformInfoBuilder {
        factories[type] = factory
        return this
    }

    fun build() = DevPlatformInfo(devPlatform, factories)
}
