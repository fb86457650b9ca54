package z9.brand.any2any

import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.platform.DevCreationTemplateFactory

/**
 * Creation template of the Any2Any Loop placeholder controller. It has no address and no
 * password, so the driver takes the API URL and key from its config.
 */
class DevCreationTemplateData_ANY2ANY_LOOP {
    class Factory : DevCreationTemplateFactory {
        /**
         * Address and password are left as Dev() makes them, so the driver reads the API URL and
         * key from its config.
         */
        override fun createDev(): Dev = Dev().apply {
            name = "Any2Any Loop"
            devType = DevType.IO_CONTROLLER
            devPlatform = DevPlatform.ANY2ANY_LOOP
            // devPlatform and devMod together are what the daemon and the driver look this
            // controller up by.
            devMod = DevMod.IO_CONTROLLER_ANY2ANY_PLACEHOLDER
        }
    }
}
