/*
 * The engine starts one thread for each controller Dev found when run is called. Each thread
 * connects through doConnect with endless retries and loads the driver's cache. It then alternates
 * sync rounds and event polls until an I/O, timeout or address failure sends it back to connect.
 * In a round, each object's version is compared with the SyncStateElement stored for that
 * controller. Differences become ApiSyncTaskElements through domain2ApiUpdate or domain2ApiDelete
 * inside a database session. These are executed on a thread pool outside any session, and the new
 * state is stored only for elements that finished. Subclasses keep their connection, cache and
 * converter in a ControllerState, one per controller thread.
 */
package z9.drivers.apisync

import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * The sync engine of a driver for a remote API. Per controller Dev of devPlatform and
 * controllerDevMod, one thread connects, loads the driver's cache, then in rounds syncs every
 * object whose version differs from the state stored for that controller and polls events.
 */
abstract class ApiSyncDriverBase<API, CACHE, DOMAIN2API, SELECTIVE_DELETE_ITERATOR, POLL_EVTS_ITERATOR : ApiSyncPollEvtsIterator, X>(
    private val devPlatform: DevPlatform,
    private val driverName: String,
    private val controllerDevMod: DevMod,
    private val syncObjTypes: Array<SyncObjType>,
    private val syncObjSubTypes: Set<SyncObjSubType>,
    private val batchSizes: Map<SyncObjType, Int>,
    private val doorDevPlatform: DevPlatform,
    private val connectPauseMillis: Int,
    private val roundPauseMillis: Int,
    protected val logger: Logger,
) {
    /**
     * This is set only by run, so reading dbFacade, and so any session helper, before run throws.
     */
    lateinit var daemonGlobals: Z9DaemonGlobals

    protected val dbFacade: DbFacade
        get() = daemonGlobals.dbFacade

    /**
     * Filled by run and read by healthCheck.
     */
    private val controllerThreads = ArrayList<Thread>()

    /**
     * A controller as its thread sees it: what the Dev held when the thread started, and what the
     * driver sets on connect and load.
     */
    inner class ControllerState(controller: Dev) {
        // These values are read from the Dev once, when run builds the state. The thread never
        // reloads them, so later edits to the stored controller do not reach it.
        val controllerUnid: Int = controller.unid
        val logPrefix = "[$driverName ${controller.name}] "
        val controllerAddress: String? = controller.address
        val controllerPort: Int? = controller.port
        val controllerPassword: String? = controller.password
        val controllerDisableEncryption: Boolean = controller.isDisableEncryption
        val controllerRef = EvtDevRef(controller)
        val accountRef: EvtAccountRef? = controller.account?.let { EvtAccountRef(it) }
        // Counts failed doConnect calls since the last success; connect resets it to zero on
        // success.
        var connectionAttempts = 0
        // These are set by the subclass in doConnect and doLoadCache. The engine never clears
        // them, so after a reconnect they keep the previous connection's values until the subclass
        // replaces them.
        var api: API? = null
        var cache: CACHE? = null
        var domain2api: DOMAIN2API? = null
        // While its hasMore is true after a pollEvts call, pollEvts runs again at once, without
        // the round pause.
        var pollEvtsIterator: POLL_EVTS_ITERATOR? = null
    }

    abstract fun doConnect(controllerState: ControllerState)
    abstract fun doLoadCache(controllerState: ControllerState)
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
    abstract fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>)
    abstract fun pollEvts(controllerState: ControllerState)

    /**
     * This is the size of the pool that runs executeSyncTaskElement within each batch. With 1, a
     * batch's elements run one after another.
     */
    open fun getNumExecutorThreads(): Int = 1

    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        // Controllers are read only here, so a controller stored later gets no thread from this
        // call.
        val controllers = withSession { session ->
            session.createQuery("from Dev d where d.devPlatform = :devPlatform and d.devMod = :devMod", Dev::class.java)
                .setParameter("devPlatform", devPlatform).setParameter("devMod", controllerDevMod).list()
        }
        if (controllers.isEmpty()) logger.warn("$driverName: no controller of $devPlatform $controllerDevMod")
        controllers.forEach { controller ->
            val controllerState = ControllerState(controller)
            val thread = Thread(threadGroup, { controllerLoop(controllerState) }, "$driverName ${controller.name}")
            // Daemon threads do not keep the JVM running on their own.
            thread.isDaemon = true
            controllerThreads.add(thread)
            thread.start()
        }
    }

    /**
     * Throws when a controller thread has died.
     */
    open fun healthCheck() {
        // controllerLoop catches every Exception. A thread therefore ends only when it is
        // interrupted, or when a Throwable that is not an Exception escapes.
        controllerThreads.firstOrNull { !it.isAlive }?.let { throw IllegalStateException("$driverName: thread '${it.name}' has died") }
    }

    /**
     * A failure to connect, a timeout or an I/O failure anywhere in the cause chain.
     */
    fun isCommonException(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any { it is IOException || it is TimeoutException || it is UnresolvedAddressException }

    /**
     * There are three nested loops: the outer one reconnects, the middle one holds one connection
     * and its cache, and the inner one runs rounds.
     */
    private fun controllerLoop(controllerState: ControllerState) {
        try {
            while (true) {
                connect(controllerState)
                try {
                    // A failure while loading the cache counts as a lost connection: it is logged,
                    // the thread pauses, then connects again.
                    doLoadCache(controllerState)
                    while (true) {
                        try {
                            syncRound(controllerState)
                            // Polling follows the round's sync. A null iterator, or one that
                            // reports no more, ends the polling for this round.
                            do pollEvts(controllerState) while (controllerState.pollEvtsIterator?.hasMore() == true)
                        }
                        catch (e: InterruptedException) {
                            // Rethrown so an interrupt stops the thread instead of being logged as
                            // a sync error.
                            throw e
                        }
                        catch (e: Exception) {
                            // An I/O, timeout or address failure anywhere in the cause chain
                            // leaves the round loop and leads to a reconnect. Any other failure is
                            // logged, and the next round follows after the pause.
                            if (isCommonException(e)) throw e
                            logger.error(controllerState.logPrefix + "sync: $e", e)
                        }
                        // The pause also follows a failed round, so a failure that repeats is
                        // logged at most once per pause.
                        Thread.sleep(roundPauseMillis.toLong())
                    }
                }
                catch (e: InterruptedException) {
                    throw e
                }
                catch (e: Exception) {
                    logger.warn(controllerState.logPrefix + "connection lost: $e")
                    // An interrupt during this pause escapes the catch block and reaches the outer
                    // handler, which stops the thread.
                    Thread.sleep(connectPauseMillis.toLong())
                }
            }
        }
        catch (e: InterruptedException) {
            logger.info(controllerState.logPrefix + "stopped")
        }
    }

    /**
     * Returns only after doConnect succeeds; otherwise only an interrupt ends it.
     */
    private fun connect(controllerState: ControllerState) {
        while (true) {
            try {
                doConnect(controllerState)
                controllerState.connectionAttempts = 0
                return
            }
            catch (e: InterruptedException) {
                throw e
            }
            catch (e: CommOfflineReasonException) {
                // An offline controller is logged with its reason rather than as a plain connect
                // failure.
                logger.warn(controllerState.logPrefix + "offline, ${e.reason}: ${e.message}")
            }
            catch (e: Exception) {
                logger.warn(controllerState.logPrefix + "unable to connect: $e")
            }
            // After each failure the count rises and the thread waits connectPauseMillis, with no
            // limit on attempts.
            controllerState.connectionAttempts++
            Thread.sleep(connectPauseMillis.toLong())
        }
    }

    /**
     * Types are synced in the order of syncObjTypes, each one completely before the next.
     */
    private fun syncRound(controllerState: ControllerState) {
        syncObjTypes.forEach { type ->
            val pending = withSession { session ->
                val states = loadStates(session, controllerState, type, null).associateBy { it.objUnid }
                val versions = queryObjs(session, type, "o.unid, o.version", null).associate { (it[0] as Int) to (it[1] as Int) }
                // Pending objects are those whose version differs from the stored one (including
                // those with no state), plus stored states whose object is gone. Example: versions
                // {1:3, 2:5} and states {1:3, 4:7} give [2, 4]; 2 has no state and 4 was deleted.
                versions.filter { states[it.key]?.version != it.value }.keys + states.keys.filter { it !in versions }
            }
            // A type missing from batchSizes is done in one batch. With a size of 50, 120 pending
            // unids give batches of 50, 50 and 20.
            pending.chunked(batchSizes[type] ?: Int.MAX_VALUE).forEach { syncBatch(controllerState, type, it) }
        }
    }

    /**
     * Conversion runs in one session, execution runs outside any session, and state storage runs
     * in a new session.
     */
    private fun syncBatch(controllerState: ControllerState, type: SyncObjType, unids: List<Int>) {
        val taskElements = ArrayList<ApiSyncTaskElement>()
        val done = ArrayList<ApiSyncTaskElement>()
        withSession { session ->
            val states = loadStates(session, controllerState, type, unids).associateBy { it.objUnid }
            val objs = queryObjs(session, type, "o.unid, o.version, o", unids).associateBy { it[0] as Int }
            unids.forEach { unid ->
                val obj = objs[unid]
                val state = states[unid]
                // syncUpdateSpec is set only when the object exists. It carries the object's
                // current version and the remote tag stored last time, which the driver may
                // replace.
                val taskElement = ApiSyncTaskElement(state, type, baseClass(type), unid, obj?.get(2), obj?.let { SyncUpdateSpec(it[1] as Int, state?.remoteTag) })
                try {
                    // An object is missing when it was deleted, or when it no longer passes the
                    // type's filter in queryObjs; both cases are handled as a delete.
                    if (obj != null) domain2ApiUpdate(controllerState, taskElement, session)
                    else domain2ApiDelete(controllerState, taskElement, session)
                    // Any other exception from conversion leaves syncBatch before execution, and
                    // no state of this batch is stored.
                    taskElements.add(taskElement)
                }
                catch (e: SkipDomainObjectException) {
                    logger.info(controllerState.logPrefix + "$type unid=$unid: $e")
                    // Skipped and unconvertable objects count as done. Their current version is
                    // stored, so they are not tried again until their version changes.
                    done.add(taskElement)
                }
                catch (e: UnconvertableDomainObjectException) {
                    logger.warn(controllerState.logPrefix + "$type unid=$unid: $e")
                    done.add(taskElement)
                }
            }
        }
        // Holds an I/O-type failure seen by a pool thread. It is rethrown only after the done
        // states are stored, so finished work is not synced again after the reconnect.
        var commonException: Exception? = null
        // A new pool is made for each batch and shut down in the finally block.
        val executor = Executors.newFixedThreadPool(getNumExecutorThreads())
        try {
            taskElements.map { taskElement ->
                executor.submit {
                    try {
                        executeSyncTaskElement(controllerState, taskElement)
                        // done is shared with the pool threads, hence the lock; it already holds
                        // the elements that were skipped during conversion.
                        synchronized(done) { done.add(taskElement) }
                    }
                    catch (e: Exception) {
                        logger.warn(controllerState.logPrefix + "executeSyncTaskElement: $taskElement: $e", e)
                        // A failed element stays out of done, so its state is unchanged and the
                        // next round picks it up again.
                        if (isCommonException(e)) commonException = e
                    }
                }
            }.forEach { it.get() }
        }
        finally {
            executor.shutdown()
        }
        // States are stored before postExecuteSyncTaskElements runs, and that call gets only the
        // done elements.
        storeStates(controllerState, type, done)
        postExecuteSyncTaskElements(controllerState, done)
        commonException?.let { throw it }
    }

    /**
     * A done update stores the object's version and remote tag; a done delete drops the state.
     */
    private fun storeStates(controllerState: ControllerState, type: SyncObjType, done: List<ApiSyncTaskElement>) {
        // No session is opened when nothing finished.
        if (done.isEmpty()) return
        withSession { session ->
            session.beginTransaction()
            val states = loadStates(session, controllerState, type, done.map { it.objUnid }).associateBy { it.objUnid }
            done.forEach { taskElement ->
                val state = states[taskElement.objUnid]
                val spec = taskElement.syncUpdateSpec
                // No spec means the object is gone, so its state row is removed and the object
                // stops being pending.
                if (spec == null) {
                    state?.let { session.delete(it) }
                }
                else {
                    // The first finished sync of an object for this controller creates its state
                    // row.
                    val stored = state ?: SyncStateElement().apply {
                        controllerUnid = controllerState.controllerUnid
                        syncObjType = type
                        objUnid = taskElement.objUnid
                    }
                    stored.version = spec.version
                    stored.remoteTag = spec.remoteTag
                    session.saveOrUpdate(stored)
                }
            }
            DbFacade.flushAndCommit(session)
        }
    }

    /**
     * The stored versions of these objects no longer match, so the next round syncs them again.
     */
    fun rewindObjVersionToForceSync(controllerState: ControllerState, type: SyncObjType, unids: Collection<Int>) {
        // An empty collection returns before any session is opened.
        if (unids.isEmpty()) return
        withSession { session ->
            session.beginTransaction()
            // -1 differs from any object version that is not negative, so syncRound finds these
            // objects pending again. Objects without a state row are not touched.
            session.createQuery("update SyncStateElement s set s.version = -1 where s.controllerUnid = :controllerUnid and s.syncObjType = :type and s.objUnid in (:unids)")
                .setParameter("controllerUnid", controllerState.controllerUnid).setParameter("type", type)
                .setParameterList("unids", unids).executeUpdate()
            DbFacade.flushAndCommit(session)
        }
    }

    /**
     * The Creds bound to the privilege, directly and through their cred holders.
     */
    fun credUnidsReferencedByPriv(doorAccessPriv: DoorAccessPriv): Set<Int> {
        // The LinkedHashSet keeps a Cred bound both directly and through its holder only once, in
        // first-seen order.
        val result = LinkedHashSet<Int>()
        doorAccessPriv.credPrivBindings.forEach { it.cred?.let { cred -> result.add(cred.unid) } }
        // Bindings whose cred holder is null are skipped, as are direct bindings with a null cred.
        doorAccessPriv.credHolderPrivBindings.forEach { it.credHolder?.creds?.forEach { cred -> result.add(cred.unid) } }
        return result
    }

    /**
     * The Creds of the privileges whose door access elements use the schedule.
     */
    fun credUnidsReferencedBySched(sched: Sched): Set<Int> = withSession { session ->
        session.createQuery("select distinct e.doorAccessPriv from DoorAccessPrivElement e where e.sched.unid = :schedUnid", DoorAccessPriv::class.java)
            .setParameter("schedUnid", sched.unid).list()
            .flatMapTo(LinkedHashSet()) { credUnidsReferencedByPriv(it) }
    }

    /**
     * The simple name of the class is used by queryObjs as the HQL entity name. The when covers
     * every SyncObjType, so a new constant must be added here to compile.
     */
    private fun baseClass(type: SyncObjType): Class<*> = when (type) {
        SyncObjType.CRED -> Cred::class.java
        SyncObjType.PRIV -> Priv::class.java
        SyncObjType.SCHED -> Sched::class.java
        SyncObjType.DEV -> Dev::class.java
    }

    /**
     * The objects of a type that this driver syncs: of privileges only door privileges, of devices
     * only doors of doorDevPlatform, when their sub types are asked for.
     */
    private fun queryObjs(session: Session, type: SyncObjType, select: String, unids: Collection<Int>?): List<Array<Any>> {
        // Example: DEV with DEV_DOOR and unids [5, 6] builds "select o.unid, o.version from Dev o
        // where o.devType = :devType and o.devPlatform = :doorDevPlatform and o.unid in (:unids)".
        val conditions = ArrayList<String>()
        val params = HashMap<String, Any>()
        if (type == SyncObjType.PRIV && SyncObjSubType.PRIV_DOOR in syncObjSubTypes) {
            conditions.add("o.privType = :privType")
            params["privType"] = PrivType.DOOR
        }
        if (type == SyncObjType.DEV && SyncObjSubType.DEV_DOOR in syncObjSubTypes) {
            conditions.add("o.devType = :devType and o.devPlatform = :doorDevPlatform")
            params["devType"] = DevType.DOOR
            params["doorDevPlatform"] = doorDevPlatform
        }
        if (unids != null) conditions.add("o.unid in (:unids)")
        val where = if (conditions.isEmpty()) "" else " where " + conditions.joinToString(" and ")
        // Each row is an array of the selected values: syncRound reads [unid, version], and
        // syncBatch reads [unid, version, object].
        val query = session.createQuery("select $select from ${baseClass(type).simpleName} o$where", Array<Any>::class.java)
        params.forEach { (name, value) -> query.setParameter(name, value) }
        if (unids != null) query.setParameterList("unids", unids)
        return query.list()
    }

    private fun loadStates(session: Session, controllerState: ControllerState, type: SyncObjType, unids: Collection<Int>?): List<SyncStateElement> {
        // With unids null, every state of the type for this controller is loaded, which is what
        // syncRound needs.
        val query = session.createQuery("from SyncStateElement s where s.controllerUnid = :controllerUnid and s.syncObjType = :type" + if (unids != null) " and s.objUnid in (:unids)" else "", SyncStateElement::class.java)
            .setParameter("controllerUnid", controllerState.controllerUnid).setParameter("type", type)
        if (unids != null) query.setParameterList("unids", unids)
        return query.list()
    }

    /**
     * Each call gets its own session. Work that was not committed, such as a read-only query or
     * work that threw, is rolled back when the session closes.
     */
    private fun <T> withSession(work: (Session) -> T): T {
        val session = dbFacade.openSessionNoCache()
        try {
            return work(session)
        }
        finally {
            dbFacade.closeSession(session)
        }
    }
}
