/*
 * Synchronizes access-control credentials with the Any2Any API and brings its events back into the
 * local database. doConnect builds an Any2AnyApi client and resolves the customer. doLoadCache
 * then fills an Any2AnyApiCache with the remote standard and admin credentials. For each changed
 * domain object, domain2ApiUpdate or domain2ApiDelete records payloads on the task element, and
 * executeSyncTaskElement sends them. Privileges, schedules and devices cause no remote calls of
 * their own; they collect the unids of affected credentials and hand them to
 * rewindObjVersionToForceSync. After a batch, postExecuteSyncTaskElements writes remote ids back
 * to card pins, and pollEvts pages through remote events, saving new ones and updating claim
 * status, all through state kept on ControllerState.
 */
package z9.drivers.any2any

import com.fasterxml.jackson.databind.JsonMappingException
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicInteger
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.Any2AnyDriverConfig
import z9.config.SoftwareUpdateConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.any2any.api.Any2AnyApi
import z9.drivers.any2any.api.Any2AnyApiCache
import z9.drivers.any2any.api.ApiAdminCredentialDto
import z9.drivers.any2any.api.ApiAdminCredentialJsonPayload
import z9.drivers.any2any.api.ApiCredentialDto
import z9.drivers.any2any.api.ApiCredentialJsonPayload
import z9.drivers.any2any.api.ApiEventDto
import z9.drivers.any2any.api.CredentialStatus
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.tools.Z9HealthCheck
import z9.util.NullSafe
import z9.util.SSLUtil
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorAccessPrivRef
import z9.xml.SchedRef

/**
 * The base-class arguments register this driver for credential, privilege, schedule and device
 * sync, limited to the door subtypes in the set. Every override below works on the ControllerState
 * it is given, and the API, cache, data model and event iterator kept there are shared across
 * them.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Any2AnyDriver : ApiSyncDriverBase<Any2AnyApi, Any2AnyApiCache, Domain2Any2AnyApiDataModel, UnusedApiSyncSelectiveDeleteIterator, Any2AnyPollEvtsIterator, Any>(DevPlatform.ANY2ANY_LOOP, "Any2Any Loop Driver", DevMod.IO_CONTROLLER_ANY2ANY_PLACEHOLDER,
        arrayOf(SyncObjType.CRED, SyncObjType.PRIV, SyncObjType.SCHED, SyncObjType.DEV),
        setOf(SyncObjSubType.CRED_DOOR, SyncObjSubType.PRIV_DOOR, SyncObjSubType.DEV_DOOR), mapOf(SyncObjType.CRED to 100), DevPlatform.Z9_DORMAKABA,
        5 * 1000, 5 * 1000, logger) {
    companion object {
        const val CREDENTIAL_PROVIDER: String = "LEGIC_CONNECT"
        /**
         * Gates the write-back in postExecuteSyncTaskElements that copies the remote credential id
         * and deep link into the credential's card pin. Because the constant is true, that branch
         * always runs.
         */
        const val SET_REGISTRATION_ID_TO_ANY2ANY_ID: Boolean = true
    }

    /**
     * Assigned in run before super.run, so every later override can read it. Reading it before run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var driverConfig: Any2AnyDriverConfig
    private lateinit var softwareUpdateConfig: SoftwareUpdateConfig

    /**
     * Config is copied from the daemon globals first, and only then does super.run get control.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.driverConfig = daemonGlobals.daemonConfig.any2AnyDriverConfig
        this.softwareUpdateConfig = daemonGlobals.daemonConfig.softwareUpdateConfig
        super.run(daemonGlobals, threadGroup)
    }

    /**
     * Default HTTP client, used for every API base URL except https on localhost. healthCheck also
     * uses it.
     */
    private val client: HttpClient = HttpClient(CIO) {
        engine {
            endpoint {
            }
        }
    }

    /**
     * A second client whose trust manager accepts any certificate chain. doConnect picks it only
     * when isHttpsLocalhost holds, so a local endpoint can be reached even with a certificate the
     * default client would reject.
     */
    private val clientTrustAllCerts: HttpClient = HttpClient(CIO) {
        engine {
            endpoint {
            }
            https {
                trustManager = SSLUtil.createTrustAllCertsTrustManager()
            }
        }
    }

    /**
     * Falls back to one executor thread when the config leaves numExecutorThreads null.
     */
    override fun getNumExecutorThreads(): Int = daemonGlobals.daemonConfig.any2AnyDriverConfig.numExecutorThreads ?: 1

    /**
     * Builds a fresh cache on each call instead of refreshing the old one, loading it through the
     * connected api for the customer resolved in doConnect. It needs doConnect to have stored api
     * and domain2api, or the casts fail. The new cache replaces controllerState.cache whole, and
     * that is the object the delete, execute and post-execute steps read.
     */
    override fun doLoadCache(controllerState: ControllerState) {
        val cache = Any2AnyApiCache()
        val api = controllerState.api as Any2AnyApi
        val domain2api = controllerState.domain2api as Domain2Any2AnyApiDataModel
        val customerId = domain2api.customerId
        cache.load(api, customerId)
        controllerState.cache = cache
        if (logger.isDebugEnabled) logger.debug(controllerState.logPrefix + "doLoadCache")
        // The per-credential dump runs only when trace logging is enabled.
        if (logger.isTraceEnabled) cache.allApiCredentialDto.forEach { logger.trace(controllerState.logPrefix + " ApiCredentialDto: " + it) }
    }

    /**
     * Connects in four steps: work out the base URL, choose the API key, prove the connection with
     * getCustomers, then resolve and verify the customer id. controllerState.api is set only after
     * getCustomers succeeds. domain2api is set last, after the customer id has been verified.
     */
    override fun doConnect(controllerState: ControllerState) {
        // Base URL
        val baseUrl: String
        // With no controller address, the configured apiUrl is used, or the built-in default when
        // apiUrl is null too.
        if (NullSafe.isNullOrBlank(controllerState.controllerAddress)) {
            baseUrl = driverConfig.apiUrl ?: "https://api.loop-admin.com"
        }
        else {
            val scheme = if (controllerState.controllerDisableEncryption) "http" else "https"
            // A null or zero port leaves the port out, so the scheme's default port applies.
            // Example: controllerAddress ctrl1 with port 8443 and encryption on yields https
            // ending in ctrl1:8443. With port 0 the URL ends in just ctrl1, and with encryption
            // disabled the scheme is http.
            val portStr = if (controllerState.controllerPort == null || (controllerState.controllerPort == 0)) "" else ":" + controllerState.controllerPort
            baseUrl = scheme + "://" + controllerState.controllerAddress + portStr
        }

        // API Key
        val apiKey: String
        // A password on the controller takes precedence as the API key, and the driver config key
        // is only the fallback. With neither, the connect fails with an AUTHENTICATION offline
        // reason.
        if (controllerState.controllerPassword != null) {
            // Informational lines are written only while connectionAttempts is 0, so repeated
            // reconnect attempts do not repeat them.
            if (controllerState.connectionAttempts == 0) {
                logger.info(controllerState.logPrefix + "using apiKey (password) from Controller")
            }
            apiKey = controllerState.controllerPassword!!
        }
        else {
            if (controllerState.connectionAttempts == 0) {
                logger.info(controllerState.logPrefix + "using apiKey from driverConfig")
            }
            apiKey = driverConfig.apiKey ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "No apiKey")
        }

        if (controllerState.connectionAttempts == 0) {
            logger.info(controllerState.logPrefix + "Connecting to $baseUrl")
        }
        // Only an https URL whose host is exactly localhost gets the trust-all client; every other
        // URL uses the default client.
        val useClient = if (isHttpsLocalhost(baseUrl)) {
            clientTrustAllCerts
        }
        else {
            client
        }
        val api = Any2AnyApi(useClient, baseUrl, apiKey, controllerState.logPrefix)
        // getCustomers doubles as the connectivity test. Any exception from it is logged and
        // rethrown, so it leaves doConnect before controllerState.api is set.
        val customers = try {
            api.getCustomers()
        }
        catch (e: Exception) {
            // For errors isCommonException accepts, only a debug line is written. On exactly the
            // tenth attempt, a warning is added when the cause is a request or connect timeout.
            // Example: attempts 0 to 9 stay at debug, attempt 10 with a ConnectTimeoutException
            // cause adds a warning, and attempt 11 does not.
            if (isCommonException(e)) {
                if (controllerState.connectionAttempts == 10) {
                    if (e.cause is HttpRequestTimeoutException || e.cause is ConnectTimeoutException) {
                        logger.warn(controllerState.logPrefix + "getCustomers: connectionAttempts=${controllerState.connectionAttempts}, unable to connect: $e", e)
                    }
                }
                if (logger.isDebugEnabled) {
                    logger.debug(controllerState.logPrefix + "getCustomers: $e")
                }
            }
            else {
                logger.warn(controllerState.logPrefix + "getCustomers: $e", e)
            }
            throw e
        }
        if (controllerState.connectionAttempts == 0) {
            logger.info(controllerState.logPrefix + "Connected.")
        }
        controllerState.api = api

        // A configured customerId wins. Otherwise the customer list must hold exactly one entry,
        // and zero or several entries abort the connect with an exception naming the count.
        var customerId = driverConfig.customerId
        if (customerId == null) {
            logger.info(controllerState.logPrefix + "No customerId on driverConfig, getting from API")
            if (customers.isEmpty()) {
                throw Exception("No customers returned by API")
            }
            if (customers.size != 1) {
                throw Exception("Multiple customers returned by API: " + customers.size)
            }
            customerId = customers[0].id
        }

        // The chosen id is checked with getCustomer even when it came from the list, so a wrong
        // configured id fails here before domain2api is created.
        try {
            api.getCustomer(customerId)
        }
        catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "getCustomer($customerId): $e", e)
            throw e
        }

        // The data model carries the customer id that doLoadCache, executeSyncTaskElement_CRED and
        // pollEvts read for every API call.
        controllerState.domain2api = Domain2Any2AnyApiDataModel(customerId, controllerState.logPrefix)
    }

    /**
     * Returns false for a URL that does not parse; otherwise both comparisons ignore case.
     * Example: HTTPS with host LOCALHOST and port 8443 gives true, and http with localhost gives
     * false. https with a numeric loopback host gives false because the host text is not
     * localhost.
     */
    private fun isHttpsLocalhost(url: String): Boolean {
        val uri = try {
            URI(url)
        }
        catch (e: URISyntaxException) {
            return false
        }
        return "https".equals(uri.scheme, ignoreCase = true) && "localhost".equals(uri.host, ignoreCase = true)
    }

    /**
     * Turns a changed domain object into work for executeSyncTaskElement by setting apiUpdate or
     * apiDelete on the task element. A credential becomes up to two remote payloads. Privileges,
     * schedules and devices become a set of credential unids that need syncing again.
     */
    override fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        val domain2Any2AnyApiDataModel = controllerState.domain2api as Domain2Any2AnyApiDataModel
        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                // A credential can map to a standard payload, an admin payload, both or neither.
                // Each conversion has its own try, so a skip or unconvertable result drops only
                // that one payload.
                val apiUpdate = ArrayList<Any>()
                var standardPayloadException: Exception? = null
                val apiCredentialJsonPayload = try {
                    domain2Any2AnyApiDataModel.toApiCredentialJsonPayload(taskElement.obj as Cred)
                }
                catch (e: SkipDomainObjectException) {
                    logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + "$e")
                    standardPayloadException = e
                    null
                }
                catch (e: UnconvertableDomainObjectException) {
                    logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + "$e")
                    standardPayloadException = e
                    null
                }
                // The standard payload is queued only if conversion produced one and threw
                // nothing.
                if (apiCredentialJsonPayload != null && standardPayloadException == null) apiUpdate.add(apiCredentialJsonPayload)

                var adminPayloadException: Exception? = null
                val apiAdminCredentialJsonPayload = try {
                    domain2Any2AnyApiDataModel.toApiAdminCredentialJsonPayload(taskElement.obj as Cred)
                }
                catch (e: SkipDomainObjectException) {
                    logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + "$e")
                    adminPayloadException = e
                    null
                }
                catch (e: UnconvertableDomainObjectException) {
                    logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + "$e")
                    adminPayloadException = e
                    null
                }

                // When no admin payload results, a delete of any cached admin credential for this
                // unid is queued instead. It uses a copy of the task element with the object and
                // the last argument set to null. domain2ApiDeleteSwitchInstallerOnly fills
                // apiDelete on that copy, and the value is then moved onto this element. So when
                // only the admin conversion is skipped or fails, the standard payload is still
                // sent while the admin credential is deleted.
                if (apiAdminCredentialJsonPayload != null && adminPayloadException == null) {
                    apiUpdate.add(apiAdminCredentialJsonPayload)
                } else {
                    try {
                        logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.clazz.getSimpleName() + ": adding delete unid=" + taskElement.objUnid)
                        val taskElementDelete = ApiSyncTaskElement(taskElement.syncStateElement, taskElement.syncObjType, taskElement.clazz, taskElement.objUnid, null, null)
                        domain2ApiDeleteSwitchInstallerOnly(controllerState, taskElementDelete, session)
                        taskElement.apiDelete = taskElementDelete.apiDelete
                    }
                    catch (ex: UnconvertableDomainObjectException) {
                        logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.clazz.getSimpleName() + ": adding delete: UnconvertableDomainObjectException for unid=" + taskElement.objUnid + ": " + ex)
                    }
                }

                // The standard exception is rethrown only when both conversions failed; one
                // failure alone still lets the other payload proceed. Example: a skipped standard
                // payload and a converted admin payload give an apiUpdate holding just the admin
                // payload, and no exception is thrown.
                if (standardPayloadException != null && adminPayloadException != null) {
                    throw standardPayloadException
                }

                // apiUpdate stays null when the list is empty. Together with a null apiDelete,
                // that makes executeSyncTaskElement return early.
                if (apiUpdate.isNotEmpty()) {
                    taskElement.apiUpdate = apiUpdate
                }
            }
            SyncObjType.PRIV -> {
                val priv = taskElement.obj as Priv
                // Only door privileges are handled; other privilege types leave apiUpdate null.
                if (priv.privType == PrivType.DOOR) {
                    val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
                    // The credential unids come from credUnidsReferencedByPriv. They are logged by
                    // count and stored as apiUpdate only when there is at least one.
                    val credUnids = credUnidsReferencedByPriv(doorAccessPriv)
                    logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + DoorAccessPrivRef(doorAccessPriv) + " -> credUnids.size: " + credUnids.size)
                    if (credUnids.isNotEmpty()) {
                        taskElement.apiUpdate = credUnids
                    }
                }
            }
            SyncObjType.SCHED -> {
                val sched = taskElement.obj as Sched
                // A LinkedHashSet merges both lookups, so a credential found both ways appears
                // once and keeps first-seen order.
                val credUnids = LinkedHashSet<Int>()
                credUnids.addAll(credUnidsReferencedBySched(sched))
                credUnids.addAll(switchInstallerCredUnidsReferencedBySched(sched))
                logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " -> credUnids.size: " + credUnids.size)
                if (credUnids.isNotEmpty()) {
                    taskElement.apiUpdate = credUnids
                }
            }
            SyncObjType.DEV -> {
                val dev = taskElement.obj as Dev
                val credUnids = LinkedHashSet<Int>()
                // Devices contribute only administrator credentials, found through
                // switchInstallerCredUnidsReferencedByDev.
                credUnids.addAll(switchInstallerCredUnidsReferencedByDev(dev))
                logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + DevRef(dev) + " -> credUnids.size: " + credUnids.size)
                if (credUnids.isNotEmpty()) {
                    taskElement.apiUpdate = credUnids
                }
            }
            else -> {
                // Other object types produce no work; the warning is the only effect.
                logger.warn(controllerState.logPrefix + "domain2ApiUpdate: TODO: " + taskElement.syncObjType)
            }
        }
    }

    /**
     * A credential counts as a switch installer when its door access modifiers mark it
     * administrator. A null flag counts as false.
     */
    fun isSwitchInstaller(cred: Cred): Boolean {
        val doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
        return doorAccessModifiers.administrator ?: false
    }

    /**
     * Collects administrator credentials bound to the door privilege directly, and through
     * credential holders, where every credential of the holder is checked. The set removes
     * repeats, such as a credential bound both ways.
     */
    fun switchInstallerCredUnidsReferencedByPriv(doorAccessPriv: DoorAccessPriv): Set<Int> {
        val result = LinkedHashSet<Int>()
        doorAccessPriv.credPrivBindings.forEach {
            if (isSwitchInstaller(it.cred)) result.add(it.cred.unid)
        }
        doorAccessPriv.credHolderPrivBindings.forEach {
            it.credHolder.creds.forEach {
                if (isSwitchInstaller(it)) result.add(it.unid)
            }
        }
        return result
    }

    /**
     * Same collection for a device, except that each binding's cred, credHolder and creds may be
     * null and are skipped when they are.
     */
    fun switchInstallerCredUnidsReferencedByDev(dev: Dev): Set<Int> {
        val result = LinkedHashSet<Int>()
        dev.credPrivBindings.forEach {
            it.cred?.let { if (isSwitchInstaller(it)) result.add(it.unid) }
        }
        dev.credHolderPrivBindings.forEach {
            it.credHolder?.let { it.creds?.let { it.forEach {
                if (isSwitchInstaller(it)) result.add(it.unid)
            } } }
        }
        // Doors on the platform named in this check also pull in the administrator credentials of
        // every door privilege element attached to them. Doors on other platforms, and devices
        // that are not doors, stop at the direct bindings.
        if (dev.devType == DevType.DOOR) {
            val door = ObjectModel.proxySafeCast(dev, Door::class.java)
            if (door.devPlatform === DevPlatform.Z9_DORMAKABA) {
                door.doorAccessPrivElements.forEach {
                    val doorAccessPriv = it.doorAccessPriv
                    result.addAll(switchInstallerCredUnidsReferencedByPriv(doorAccessPriv))
                }
            }
        }
        return result
    }

    /**
     * Gathers administrator credentials from each scheduled door mode policy's owner device and
     * door. A door equal to the owner device is not walked twice, and the result set drops repeats
     * in any case.
     */
    fun switchInstallerCredUnidsReferencedBySched(sched: Sched): Set<Int> {
        val result = LinkedHashSet<Int>()
        sched.scheduledDoorModePolicies.forEach {
            val ownerDev = it.ownerDev
            if (ownerDev != null) result.addAll(switchInstallerCredUnidsReferencedByDev(ownerDev))
            val door = it.door
            if (door != null) {
                if (door != it.ownerDev) result.addAll(switchInstallerCredUnidsReferencedByDev(door))
            }
        }
        return result
    }

    /**
     * Only credentials have remote objects to delete. Cached DTOs match when their refId equals
     * the domain unid as a string; for example, unid 42 matches refId "42". Standard and admin
     * DTOs are both queued when cached, and apiDelete is null when neither is, so nothing is sent.
     */
    override fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        if (taskElement.syncObjType != SyncObjType.CRED) return
        // A missing remoteTag is only noted at trace level, because matching goes by refId, not
        // remoteTag.
        if (taskElement.syncStateElement?.remoteTag == null) {
            if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "domain2ApiDelete: remoteTag is null")
        }
        val cache = controllerState.cache as Any2AnyApiCache
        logger.info(controllerState.logPrefix + "domain2ApiDelete: syncObjType=" + taskElement.syncObjType + " remoteTag=" + taskElement.syncStateElement?.remoteTag)
        val apiDelete = ArrayList<Any>()
        // The let block yields the non-null result of add, so the elvis log runs only when no
        // cached DTO matched.
        cache.allApiCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }
                ?.let {
                    logger.info(controllerState.logPrefix + "domain2ApiDelete: syncObjType=" + taskElement.syncObjType + ": cached: " + it)
                    apiDelete.add(it)
                }
                ?: logger.info(controllerState.logPrefix + "domain2ApiDelete: syncObjType=" + taskElement.syncObjType + ": cached ApiCredentialDto is null for taskElement.objUnid=" + taskElement.objUnid)
        cache.allApiAdminCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }
                ?.let {
                    logger.info(controllerState.logPrefix + "domain2ApiDelete: syncObjType=" + taskElement.syncObjType + ": cached: " + it)
                    apiDelete.add(it)
                }
                ?: logger.info(controllerState.logPrefix + "domain2ApiDelete: syncObjType=" + taskElement.syncObjType + ": cached ApiAdminCredentialDto is null for taskElement.objUnid=" + taskElement.objUnid)
        taskElement.apiDelete = if (apiDelete.isEmpty()) null else apiDelete
    }

    /**
     * Variant called from domain2ApiUpdate that queues only the cached admin credential for
     * deletion and leaves the standard one alone. The result is set on the element passed in.
     */
    fun domain2ApiDeleteSwitchInstallerOnly(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        if (taskElement.syncObjType != SyncObjType.CRED) return
        if (taskElement.syncStateElement?.remoteTag == null) {
            if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "domain2ApiDeleteSwitchInstallerOnly: remoteTag is null")
        }
        val cache = controllerState.cache as Any2AnyApiCache
        logger.info(controllerState.logPrefix + "domain2ApiDeleteSwitchInstallerOnly: syncObjType=" + taskElement.syncObjType + " remoteTag=" + taskElement.syncStateElement?.remoteTag)
        val apiDelete = ArrayList<Any>()
        cache.allApiAdminCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }
                ?.let {
                    logger.info(controllerState.logPrefix + "domain2ApiDeleteSwitchInstallerOnly: syncObjType=" + taskElement.syncObjType + ": cached: " + it)
                    apiDelete.add(it)
                }
                ?: logger.info(controllerState.logPrefix + "domain2ApiDeleteSwitchInstallerOnly: syncObjType=" + taskElement.syncObjType + ": cached ApiAdminCredentialDto is null for taskElement.objUnid=" + taskElement.objUnid)
        taskElement.apiDelete = if (apiDelete.isEmpty()) null else apiDelete
    }

    /**
     * Runs the prepared work for one element according to its type. An element with neither
     * apiUpdate nor apiDelete is skipped with a warning. Types outside the four synced ones fall
     * through with no effect.
     */
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        if (taskElement.apiUpdate != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement: apiUpdate: " + taskElement.apiUpdate + ", syncUpdateSpec=" + taskElement.syncUpdateSpec)
        }
        if (taskElement.apiDelete != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement: apiDelete: " + taskElement.apiDelete)
        }
        if (taskElement.apiUpdate == null && taskElement.apiDelete == null) {
            logger.warn(controllerState.logPrefix + "executeSyncTaskElement: apiUpdate and apiDelete both null")
            return
        }
        when (taskElement.syncObjType) {
            SyncObjType.CRED -> executeSyncTaskElement_CRED(controllerState, taskElement)
            SyncObjType.PRIV -> executeSyncTaskElement_PRIV(controllerState, taskElement)
            SyncObjType.SCHED -> executeSyncTaskElement_SCHED(controllerState, taskElement)
            SyncObjType.DEV -> executeSyncTaskElement_DEV(controllerState, taskElement)
            else -> {

            }
        }
    }

    /**
     * Sends credential work: first creates or updates from apiUpdate, then deletes from apiDelete.
     * An element carrying both, such as a standard update plus an admin delete, does both in that
     * order.
     */
    private fun executeSyncTaskElement_CRED(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        if (taskElement.apiUpdate != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: apiUpdate=" + taskElement.apiUpdate)
        }
        if (taskElement.apiDelete != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: apiDelete=" + taskElement.apiDelete)
        }
        if (taskElement.apiUpdate == null && taskElement.apiDelete == null) {
            logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: apiUpdate and apiDelete both null")
            return
        }
        val apiUpdate = taskElement.apiUpdate
        val apiDelete = taskElement.apiDelete
        if (apiUpdate == null && apiDelete == null) {
            logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: apiUpdate and apiDelete both null, nothing to do")
            return
        }
        val api = controllerState.api as Any2AnyApi
        val cache = controllerState.cache as Any2AnyApiCache
        val domain2api = controllerState.domain2api as Domain2Any2AnyApiDataModel
        val customerId = domain2api.customerId
        // Whether each half needs a create or an update depends on two facts: whether apiUpdate
        // holds a payload of that kind, and whether a cached DTO has the same refId. Example: both
        // payloads present, standard cached and admin not, gives standardNeedsUpdate and
        // adminNeedsCreate.
        if (apiUpdate != null) {
            val standardCached = cache.allApiCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }
            val adminCached = cache.allApiAdminCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }
            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: objUnid=" + taskElement.objUnid + ": standardCached=" + standardCached + ", adminCached=" + adminCached)
            var standardNeedsCreate = apiUpdate is List<*> && apiUpdate.filterIsInstance<ApiCredentialJsonPayload>().isNotEmpty() && standardCached == null
            var adminNeedsCreate = apiUpdate is List<*> && apiUpdate.filterIsInstance<ApiAdminCredentialJsonPayload>().isNotEmpty() && adminCached == null
            var standardNeedsUpdate = apiUpdate is List<*> && apiUpdate.filterIsInstance<ApiCredentialJsonPayload>().isNotEmpty() && standardCached != null
            var adminNeedsUpdate = apiUpdate is List<*> && apiUpdate.filterIsInstance<ApiAdminCredentialJsonPayload>().isNotEmpty() && adminCached != null
            // A cached standard credential may have been removed on the server since the cache was
            // loaded. It is queried again, and a REMOVED status turns the update into a create.
            // The removed DTO leaves the cache first, so lookups by refId find only the new one.
            if (standardNeedsUpdate) {
                val standardRequeried = api.getCredentials(standardCached!!.customerId, standardCached.id)
                if (standardRequeried.status == CredentialStatus.REMOVED) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: standardNeedsUpdate: standardRequeried.status=${standardRequeried.status}, will create instead of update")
                    cache.deleteApiCredentialDto(standardRequeried.id)
                    standardNeedsUpdate = false
                    standardNeedsCreate = true
                }
            }
            if (adminNeedsUpdate) {
                val adminRequeried = api.getAdminCredentials(adminCached!!.customerId, adminCached.id)
                if (adminRequeried.status == CredentialStatus.REMOVED) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: adminNeedsUpdate: adminRequeried.status=${adminRequeried.status}, will create instead of update")
                    cache.deleteApiAdminCredentialDto(adminRequeried.id)
                    adminNeedsUpdate = false
                    adminNeedsCreate = true
                }
            }

            // Updates run only in the else branch, which is reached when neither half needs a
            // create.
            if (standardNeedsCreate || adminNeedsCreate) {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: insert: objUnid=" + taskElement.objUnid + ": standardNeedsCreate=" + standardNeedsCreate + ", adminNeedsCreate=" + adminNeedsCreate)
                // The list is filtered by type again, so each create call receives its typed
                // payload.
                val standardCredentials = if (apiUpdate is List<*>) apiUpdate.filterIsInstance<ApiCredentialJsonPayload>() else emptyList()
                val adminCredentials = if (apiUpdate is List<*>) apiUpdate.filterIsInstance<ApiAdminCredentialJsonPayload>() else emptyList()
                val standardCredentialsCreated = ArrayList<ApiCredentialDto>()
                // Each payload of the needed kind is created with one API call. The created DTOs
                // are collected, and the cache and remoteTag are set only after all create calls
                // have returned.
                if (standardNeedsCreate) {
                    standardCredentials.forEach {
                        val result = api.createCredentials(it)
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: createCredentials: " + result)
                        standardCredentialsCreated.add(result)
                    }
                }
                val adminCredentialsCreated = ArrayList<ApiAdminCredentialDto>()
                if (adminNeedsCreate) {
                    adminCredentials.forEach {
                        val result = api.createAdminCredentials(it)
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: createAdminCredentials: " + result)
                        adminCredentialsCreated.add(result)
                    }
                }
                // Exactly one created standard credential is expected. Any other count is logged,
                // and every created DTO is still cached.
                if (standardNeedsCreate) {
                    if (standardCredentialsCreated.size != 1) logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: createCredentials: standardNeedsCreate=true, result.credentials.size is " + standardCredentialsCreated.size)
                    standardCredentialsCreated.forEach {
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: createCredentials: Credential: " + it)
                        cache.createApiCredentialDto(it)
                        if (taskElement.syncUpdateSpec == null) {
                            logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: taskElement.syncUpdateSpec is null")
                        }
                        // The new standard credential id is written as remoteTag on
                        // syncUpdateSpec. With several results the last one wins, and a null
                        // syncUpdateSpec leaves no tag.
                        taskElement.syncUpdateSpec?.remoteTag = it.id
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: taskElement.syncUpdateSpec.remoteTag=" + taskElement.syncUpdateSpec?.remoteTag)
                    }
                }
                if (adminNeedsCreate) {
                    if (adminCredentialsCreated.size != 1) logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: createCredentials: adminNeedsCreate=true result.adminCredentials.size is " + adminCredentialsCreated.size)
                    adminCredentialsCreated.forEach {
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: createCredentials: AdminCredential: $it")
                        cache.createApiAdminCredentialDto(it)
                        if (!standardNeedsCreate) {
                            // without a newly created standard credential, the admin credential id becomes the remoteTag
                            if (taskElement.syncUpdateSpec == null) {
                                logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED: taskElement.syncUpdateSpec is null")
                            }
                            taskElement.syncUpdateSpec?.remoteTag = it.id
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: taskElement.syncUpdateSpec.remoteTag=" + taskElement.syncUpdateSpec?.remoteTag)
                        }
                    }
                }
            }
            else {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: update")
                (apiUpdate as List<*>).forEach {
                    if (it is ApiCredentialJsonPayload) {
                        if (standardNeedsUpdate) {
                            if (standardCached == null) throw Exception("cached is null, processing ApiCredentialJsonPayload: $it")
                            val id = standardCached.id
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: updateCredentials: customerId=" + customerId + ", id=cachedId: " + it)
                            // The payload is rebuilt field by field. The target id comes from the
                            // cached DTO and customerId from the data model, and the returned DTO
                            // replaces the cached entry.
                            val result = api.updateCredentials(customerId, id, ApiCredentialJsonPayload(it.customerId, it.refId, it.cardProfile, it.pdfDesign, it.nameOnCard, it.dataFormat, it.rawData, it.recipient, it.dataParams, it.autogenerateMainDataParam, it.providerExtensions))
                            logger.info(controllerState.logPrefix + "updateCredentials: customerId=" + customerId + ", id=" + id + ", result: $result")
                            cache.updateApiCredentialDto(result)
                        }
                    }
                    else if (it is ApiAdminCredentialJsonPayload) {
                        if (adminNeedsUpdate) {
                            if (adminCached == null) throw Exception("cachedAdmin is null, processing ApiAdminCredentialJsonPayload: $it")
                            val id = adminCached.id
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: updateCredentials: customerId=" + customerId + ", id=" + id + ": " + it)
                            val result = api.updateAdminCredentials(customerId, id, ApiAdminCredentialJsonPayload(it.customerId, it.refId, it.pdfDesign, it.nameOnCard, it.recipient, it.providerExtensions))
                            logger.info(controllerState.logPrefix + "updateAdminCredentials: customerId=" + customerId + ", id=" + id + ", result: $result")
                            cache.updateApiAdminCredentialDto(result)
                        }
                    }
                    else throw Exception("TODO: Unknown type: $it")
                }
            }
        }
        // Each queued DTO is deleted by its own id. A failure is logged and rethrown, which stops
        // the remaining deletes in the list.
        if (apiDelete != null) {
            (apiDelete as List<*>).forEach {
                if (it is ApiCredentialDto) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: delete ApiCredentialDto: customerId=" + customerId + ", id=" + it.id)
                    try {
                        api.deleteCredentials(customerId, it.id)
                    }
                    catch (e: Exception) {
                        logger.warn(controllerState.logPrefix + "deleteCredentials: $e")
                        throw e
                    }
                }
                else if (it is ApiAdminCredentialDto) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED: delete ApiAdminCredentialDto: customerId=" + customerId + ", id=" + it.id)
                    try {
                        api.deleteAdminCredentials(customerId, it.id)
                    }
                    catch (e: Exception) {
                        logger.warn(controllerState.logPrefix + "deleteAdminCredentials: $e")
                        throw e
                    }
                }
                else {
                    throw Exception("Unknown type: $it")
                }
            }
        }
    }

    private fun executeSyncTaskElement_PRIV(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        // apiUpdate holds the credential unid set built in domain2ApiUpdate. The unids go to
        // rewindObjVersionToForceSync with type CRED, and no Any2Any call is made here.
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(controllerState.logPrefix + "executeSyncTaskElement_PRIV credUnids.size=" + credUnids.size)
        rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
    }

    private fun executeSyncTaskElement_SCHED(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        // Same handling as the privilege case, for unids gathered from a schedule.
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(controllerState.logPrefix + "executeSyncTaskElement_SCHED credUnids.size=" + credUnids.size)
        rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
    }

    private fun executeSyncTaskElement_DEV(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        // Same handling as the privilege case, for administrator credential unids gathered from a
        // device.
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(controllerState.logPrefix + "executeSyncTaskElement_DEV credUnids.size=" + credUnids.size)
        rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
    }

    /**
     * After a batch, copies the cached remote standard credential's id and deepLinkUrl onto the
     * matching local credential's card pin. Elements with a null apiUpdate are skipped. So are
     * elements with no cached standard credential whose refId equals the unid, which means
     * admin-only credentials get no write-back.
     */
    override fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: List<ApiSyncTaskElement>) {
        logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements, taskElements.size=" + taskElements.size)
        val cache = controllerState.cache as Any2AnyApiCache
        taskElements.forEach { taskElement ->
            logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: taskElement: $taskElement")
            if (taskElement.apiUpdate != null) {
                logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: " + taskElement.apiUpdate)
                cache.allApiCredentialDto.firstOrNull { it.refId == taskElement.objUnid.toString() }?.let {
                    val id = it.id
                    val deepLinkUrl = it.deepLinkUrl
                    logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ", deepLinkUrl=" + deepLinkUrl)
                    // Each matching element opens its own session, which is closed in finally even
                    // when loading or committing throws.
                    val session = dbFacade.openSessionNoCache()
                    try {
                        var credUpdated = false
                        session.beginTransaction()
                        // A credential that cannot be found locally is only logged; nothing
                        // changes and nothing is committed.
                        val cred = session.get(Cred::class.java, taskElement.objUnid)
                        if (cred == null) {
                            logger.warn(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": Cred not found with unid=" + taskElement.objUnid)
                        }
                        else {
                            logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": loaded " + CredRef(cred))
                            val cardRegCode = cred.cardPin?.registrationCode
                            val cardRegUrl = cred.cardPin?.registrationUrl
                            logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": " + CredRef(cred) + " has registrationCode=" + cardRegCode + ", registrationUrl=" + cardRegUrl)
                            @Suppress("ConstantConditionIf")
                            if (SET_REGISTRATION_ID_TO_ANY2ANY_ID) {
                                // Both comparisons are null-safe, and a change is made when either
                                // value differs. Example: a code equal to the id with a null url
                                // while deepLinkUrl is set flags only the url, yet both fields are
                                // written.
                                val cardRegIdFlag: Boolean = !NullSafe.equals(cardRegCode, id)
                                val cardRegUrlFlag: Boolean = !NullSafe.equals(cardRegUrl, deepLinkUrl)
                                if (cardRegIdFlag || cardRegUrlFlag) {
                                    logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": " + CredRef(cred) + " updating registrationCode=" + cardRegCode + "->" + id + ", registrationUrl=" + cardRegUrl + "->" + deepLinkUrl)
                                    if (cred.cardPin == null) {
                                        logger.warn(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": " + CredRef(cred) + " has no cardPin, not updating registrationCode/registrationUrl")
                                    }
                                    else {
                                        cred.cardPin.registrationCode = id
                                        cred.cardPin.registrationUrl = deepLinkUrl
                                        session.update(cred)
                                        credUpdated = true
                                    }
                                }
                                else {
                                    logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: apiUpdate: objUnid=" + taskElement.objUnid + ", Any2Any id=" + id + ": " + CredRef(cred) + " registrationCode and registrationUrl already set.")
                                }
                            }
                        }
                        // The transaction is committed only when a change was made. Otherwise the
                        // session is closed without a commit.
                        if (credUpdated) {
                            DbFacade.flushAndCommit(session)
                        }
                    }
                    finally {
                        dbFacade.closeSession(session)
                    }
                }
            }
        }
    }

    /**
     * Pulls one page of remote events per call, using an iterator kept on controllerState so the
     * offset carries over between polls. The events are then turned into local Evt rows in one
     * session, and claim status changes go into the same transaction.
     */
    override fun pollEvts(controllerState: ControllerState) {
        if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "pollEvts")

        if (controllerState.pollEvtsIterator == null) {
            controllerState.pollEvtsIterator = Any2AnyPollEvtsIterator()
        }
        val pollEvtsIterator = controllerState.pollEvtsIterator as Any2AnyPollEvtsIterator
        // hasMore is set to true at the start of each poll, so a poll always queries, even after
        // the previous page was short.
        if (!pollEvtsIterator.hasMore()) pollEvtsIterator.setHasMore(true)
        if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "pollEvts: pollEvtsIterator=" + pollEvtsIterator)

        val api = controllerState.api as Any2AnyApi
        val domain2api = controllerState.domain2api as Domain2Any2AnyApiDataModel
        var events = emptyList<ApiEventDto>()
        try {
            events = api.getEvents(domain2api.customerId, pollEvtsIterator.offset, pollEvtsIterator.limit)
            if (events.isEmpty()) {
                if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "pollEvts: pollEvtsIterator=" + pollEvtsIterator + ": Events for customer with id=" + domain2api.customerId + ": " + events.size + " - queried")
            }
            else {
                logger.info(controllerState.logPrefix + "pollEvts: pollEvtsIterator=" + pollEvtsIterator + ": Events for customer with id=" + domain2api.customerId + ": " + events.size + " - queried")
            }
            // The offset advances by the number of events received, and a short page clears
            // hasMore. Example: limit 50 and offset 100 with 50 events give offset 150 and hasMore
            // true; 12 events give offset 112 and hasMore false.
            pollEvtsIterator.offset += events.size
            if (events.size < pollEvtsIterator.limit) pollEvtsIterator.setHasMore(false)
            else pollEvtsIterator.setHasMore(true)
        }
        catch (e: JsonMappingException) {
            logger.error(controllerState.logPrefix + "pollEvts: $e", e)
            // An event page that fails to parse is read again up to its bad record, so the events
            // before it are kept; a bad record at the offset is skipped by advancing the offset by
            // one, so polling moves past it instead of failing on it again.
            val badIndex = e.path.firstOrNull()?.index ?: 0
            // Example: offset 40 with a bad record at path index 5 re-reads the five events before
            // it, and the offset becomes 45. The next poll starts at the bad record; index 0 then
            // moves the offset to 46, and events stays empty because the first assignment never
            // completed.
            if (badIndex > 0) events = api.getEvents(domain2api.customerId, pollEvtsIterator.offset, badIndex)
            else pollEvtsIterator.offset += 1
            pollEvtsIterator.offset += events.size
        }
        catch (e: Exception) {
            // Errors isCommonException accepts are logged at info without a stack trace, and
            // others at error. All of them are rethrown, so the offset stays unchanged.
            if (isCommonException(e)) logger.info(controllerState.logPrefix + "pollEvts: $e")
            else logger.error(controllerState.logPrefix + "pollEvts: $e", e)
            throw e
        }
        if (events.isEmpty()) {
            if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "pollEvts: pollEvtsIterator=" + pollEvtsIterator + ": Events for customer with id=" + domain2api.customerId + ": " + events.size + " - no events")
            return
        }
        logger.info(controllerState.logPrefix + "pollEvts: pollEvtsIterator=" + pollEvtsIterator + ": Events for customer with id=" + domain2api.customerId + ": " + events.size + " - processing")
        if (events.isNotEmpty()) {
            val session = dbFacade.openSessionNoCache()
            try {
                // Each event is converted on its own. Skip and unconvertable errors drop only that
                // event, and a null builder is dropped silently, so one bad event does not stop
                // the rest of the page.
                events.forEach {
                    logger.info(controllerState.logPrefix + "pollEvts: $it")
                    val builder: EvtBuilder?
                    try {
                        builder = domain2api.toEvtBuilder(it, dbFacade, session, controllerState.controllerRef, controllerState.accountRef)
                    }
                    catch (e: SkipDomainObjectException) {
                        logger.info(controllerState.logPrefix + "pollEvts: offending Event: $it")
                        logger.info(controllerState.logPrefix + "pollEvts: toEvtBuilder: $e")
                        return@forEach
                    }
                    catch (e: UnconvertableDomainObjectException) {
                        logger.warn(controllerState.logPrefix + "pollEvts: offending Event: $it")
                        logger.warn(controllerState.logPrefix + "pollEvts: toEvtBuilder: $e")
                        return@forEach
                    }
                    if (builder == null) return@forEach
                    // Claim status is updated only when saveEvtIfNotDuplicate returns a saved Evt.
                    val savedEvt = dbFacade.saveEvtIfNotDuplicate(controllerState.logPrefix, session, builder)
                    if (savedEvt != null) updateCredClaimStatusFromEvt(session, savedEvt, controllerState.logPrefix)
                }
                // One commit covers every event saved and every claim status change made from this
                // page, and it happens only if a transaction is active. The session is closed in
                // finally either way.
                DbFacade.flushAndCommitIfTransactionActive(session)
            }
            finally {
                dbFacade.closeSession(session)
            }
        }
    }

    /**
     * Derives a claim status from a saved event and writes it to the referenced credential's card
     * pin in the caller's session; pollEvts commits it. An event with no mapped status, no
     * credential reference, a missing credential or no card pin changes nothing.
     */
    private fun updateCredClaimStatusFromEvt(session: Session, evt: Evt, logPrefix: String) {
        val credClaimStatus = if (evt.evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
            credClaimStatusFromExternalEvent(evt)
        }
        else {
            DbFacade.evtCodeToCredClaimStatus(evt.evtCode)
        } ?: return
        val credUnid = evt.evtCredRef?.unid
        if (credUnid == null) {
            if (logger.isDebugEnabled) logger.debug(logPrefix + "evtCode=${evt.evtCode} has no EvtCredRef; skipping claimStatus update")
            return
        }
        val cred = session.get(Cred::class.java, credUnid)
        if (cred == null) {
            logger.warn(logPrefix + "unable to find Cred unid=$credUnid to update claimStatus=$credClaimStatus")
            return
        }
        val cardPin = cred.cardPin
        if (cardPin == null) {
            logger.warn(logPrefix + CredRef(cred) + " has no cardPin; skipping claimStatus update")
            return
        }
        // The update is made only when the status differs, so an event that repeats the current
        // status writes nothing.
        if (cardPin.claimStatus != credClaimStatus) {
            logger.info(logPrefix + "Updating " + CredRef(cred) + " claimStatus from ${cardPin.claimStatus} to $credClaimStatus")
            cardPin.claimStatus = credClaimStatus
            session.update(cred)
        }
        else {
            if (logger.isDebugEnabled) logger.debug(logPrefix + CredRef(cred) + " already has claimStatus=$credClaimStatus")
        }
    }

    /**
     * Reads externalSubCodeId as a CredentialStatus name, and a null or unknown name gives null.
     * Eleven statuses map one to one onto EXTERNAL_0 to EXTERNAL_10; for example, UPDATING gives
     * EXTERNAL_1. Every other status gives null, so no claim status is written.
     */
    private fun credClaimStatusFromExternalEvent(evt: Evt): CredClaimStatus? {
        val credentialStatus = try {
            CredentialStatus.valueOf(evt.externalSubCodeId ?: return null)
        }
        catch (e: IllegalArgumentException) {
            return null
        }
        return when (credentialStatus) {
            CredentialStatus.UNAVAILABLE_SUSPENDED -> CredClaimStatus.EXTERNAL_0
            CredentialStatus.UPDATING -> CredClaimStatus.EXTERNAL_1
            CredentialStatus.UPDATE_FAILED -> CredClaimStatus.EXTERNAL_2
            CredentialStatus.REMOVING -> CredClaimStatus.EXTERNAL_3
            CredentialStatus.REMOVE_FAILED -> CredClaimStatus.EXTERNAL_4
            CredentialStatus.ADD_FAILED -> CredClaimStatus.EXTERNAL_5
            CredentialStatus.REDEPLOYING -> CredClaimStatus.EXTERNAL_6
            CredentialStatus.SUSPENDING -> CredClaimStatus.EXTERNAL_7
            CredentialStatus.RESUMING -> CredClaimStatus.EXTERNAL_8
            CredentialStatus.RESUME_FAILED -> CredClaimStatus.EXTERNAL_9
            CredentialStatus.SUSPEND_FAILED -> CredClaimStatus.EXTERNAL_10
            else -> return null
        }
    }

    /**
     * Counts consecutive health checks whose API probe failed with something other than an HTTP
     * status error. A probe that succeeds, or that gets an HTTP status back, resets it to zero.
     */
    private val consecutiveApiHealthCheckFailures = AtomicInteger(0)

    /**
     * Also checks that the Any2Any API answers; an HTTP status error still counts as reachable.
     */
    override fun healthCheck() {
        super.healthCheck()
        val url = driverConfig.apiUrl ?: "https://api.loop-admin.com"
        try {
            // The probe uses the default client and the configured or default API URL, not the
            // controller's own address.
            Z9HealthCheck.healthCheck(client, url, 404)
            consecutiveApiHealthCheckFailures.set(0)
        }
        catch (e: HttpStatusCodeException) {
            consecutiveApiHealthCheckFailures.set(0)
        }
        catch (e: Exception) {
            // Only the third consecutive failure and later ones throw; the first two only warn.
            // Example: two failures log warnings at counts 1 and 2, and a third throws with count
            // 3. One good probe in between resets the count to 0.
            val failures = consecutiveApiHealthCheckFailures.incrementAndGet()
            if (failures >= 3) throw IllegalStateException("Z9HealthCheck failed for $url ${failures} times in a row", e)
            else logger.warn("Z9HealthCheck failed for $url ${failures} times in a row", e)
        }
    }
}

/**
 * File-level logger shared by every method here and passed to the base-class constructor.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Any2AnyDriver::class.java, "z9.drivers.any2any", "Any2AnyDriver")
