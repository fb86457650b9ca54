package z9.drivers.apisync

import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * What a synced object's state becomes once its element is done: the object's version, and the
 * remote side's tag for it, which a driver may set.
 */
class SyncUpdateSpec(val version: Int, var remoteTag: String?) {
    override fun toString() = "SyncUpdateSpec(version=$version, remoteTag=$remoteTag)"
}

/**
 * One object of a sync round: an update when obj is there (syncUpdateSpec is then set), a delete
 * when it is gone. The driver fills apiUpdate and apiDelete with the work for the remote side.
 */
class ApiSyncTaskElement(
    val syncStateElement: SyncStateElement?,
    val syncObjType: SyncObjType,
    val clazz: Class<*>,
    val objUnid: Int,
    val obj: Any?,
    val syncUpdateSpec: SyncUpdateSpec?,
) {
    /**
     * domain2ApiUpdate or domain2ApiDelete set these for executeSyncTaskElement; the engine never
     * reads them.
     */
    var apiUpdate: Any? = null
    var apiDelete: Any? = null

    /**
     * This leaves out obj and the api fields, so logging an element never prints the domain
     * object.
     */
    override fun toString() = "ApiSyncTaskElement(syncObjType=$syncObjType, objUnid=$objUnid, syncUpdateSpec=$syncUpdateSpec)"
}
