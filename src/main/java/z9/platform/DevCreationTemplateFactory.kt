package z9.platform

import z9.om.dev.Dev

/**
 * Makes a new, unsaved device from a creation template.
 */
interface DevCreationTemplateFactory {
    /**
     * Implementations need a no-argument constructor, since DevPlatformInfo makes them by
     * reflection.
     */
    fun createDev(): Dev
}
