/*
 * Describes the ANY2ANY_LOOP device platform by pairing one creation template type with a factory
 * class; the companion builds this description once and shares it.
 */
package z9.platform.any2any

import z9.brand.any2any.DevCreationTemplateData_ANY2ANY_LOOP
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Any2AnyLoopDevPlatformInfoHolder : DevPlatformInfoHolder {
    /**
     * Every holder instance returns the same companion value, so nothing is rebuilt per instance.
     */
    override val instance
        get() = info


    companion object {
        /**
         * Registers the factory by its Class object, not by an instance.
         */
        private val info: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.ANY2ANY_LOOP)
            .add(
                DevCreationTemplateType.IO_CONTROLLER_ANY2ANY_PLACEHOLDER,
                DevCreationTemplateData_ANY2ANY_LOOP.Factory::class.java
            )
            .build()
    }
}
