package z9.drivers.access

import z9.om.cred.Cred
import z9.om.cred.DoorAccessModifiers

/**
 * Each call without modifiers returns a new object, and changes to it are not kept on the Cred.
 */
object AccessTransaction {
    /**
     * A Cred without door access modifiers gets empty ones, so each of its flags reads null.
     */
    fun getDoorAccessModifiers(cred: Cred): DoorAccessModifiers = cred.doorAccessModifiers ?: DoorAccessModifiers()
}
