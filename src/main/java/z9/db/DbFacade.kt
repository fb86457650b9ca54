package z9.db

import org.hibernate.CacheMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import z9.om.account.Account
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.dataformat.binary.BinaryElement
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.CredHolderPrivBinding
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.sched.ScheduledDoorModePolicy
import z9.om.sync.SyncStateElement
import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(DbFacade::class.java, "z9.db", "DbFacade")

/**
 * evtCodeToCredClaimStatus recognises EvtCode names by this prefix.
 */
private const val CRED_CLAIM_STATUS_PREFIX = "CRED_CLAIM_STATUS_"

/**
 * The database: one Hibernate SessionFactory on the JDBC URL given; Hibernate makes and updates
 * the schema from the mappings.
 */
class DbFacade(jdbcUrl: String) {

    private val sessionFactory: SessionFactory = Configuration().apply {
        setProperty(AvailableSettings.URL, jdbcUrl)
        // The dialect is H2 whatever database the URL names.
        setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
        // update adds missing tables and columns but never drops any.
        setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
        // An entity left out of this list is not mapped, and any query naming it fails.
        listOf(Account::class.java, Cred::class.java, CredTemplate::class.java, CredHolder::class.java,
            DataLayout::class.java, BasicDataLayout::class.java, DataFormat::class.java, BinaryFormat::class.java,
            BinaryElement::class.java, FieldBinaryElement::class.java, Priv::class.java, DoorAccessPriv::class.java,
            CredPrivBinding::class.java, CredHolderPrivBinding::class.java, DoorAccessPrivElement::class.java,
            Dev::class.java, Door::class.java, Sched::class.java, ScheduledDoorModePolicy::class.java,
            Evt::class.java, SyncStateElement::class.java).forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    /**
     * A session that neither reads nor fills the second-level cache.
     */
    fun openSessionNoCache(): Session = sessionFactory.openSession().apply { cacheMode = CacheMode.IGNORE }

    /**
     * A transaction still open is rolled back.
     */
    fun closeSession(session: Session) {
        // Work not yet committed is lost here.
        if (session.transaction.isActive) session.transaction.rollback()
        session.close()
    }

    /**
     * Null when an Evt with the same external id from the same controller is already stored;
     * otherwise the Evt is saved in the session's transaction, begun if need be, and returned.
     */
    fun saveEvtIfNotDuplicate(logPrefix: String, session: Session, builder: EvtBuilder): Evt? {
        val evt = builder.build()
        // The transaction is left open. The caller must commit, or closeSession rolls the Evt
        // back.
        if (!session.transaction.isActive) session.beginTransaction()
        // Both the external id and the controller must match, so the same external id from another
        // controller is still stored.
        val stored = session.createQuery("select count(e) from Evt e where e.externalId = :externalId and e.evtControllerRef.unid = :controllerUnid", java.lang.Long::class.java)
            .setParameter("externalId", evt.externalId)
            .setParameter("controllerUnid", evt.evtControllerRef?.unid)
            .uniqueResult()
        if (stored.toLong() > 0) {
            logger.info(logPrefix + "saveEvtIfNotDuplicate: duplicate externalId=" + evt.externalId)
            return null
        }
        session.save(evt)
        return evt
    }

    companion object {
        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        /**
         * A session that never began a transaction is left as it is.
         */
        fun flushAndCommitIfTransactionActive(session: Session) {
            if (session.transaction.isActive) flushAndCommit(session)
        }

        /**
         * CRED_CLAIM_STATUS_X gives claim status X; any other code, or an X that is no claim
         * status, gives null.
         */
        fun evtCodeToCredClaimStatus(evtCode: EvtCode): CredClaimStatus? {
            if (!evtCode.name.startsWith(CRED_CLAIM_STATUS_PREFIX)) return null
            // Example: an EvtCode named CRED_CLAIM_STATUS_X gives CredClaimStatus.X when that
            // constant exists, and null when it does not.
            return CredClaimStatus.values().firstOrNull { it.name == evtCode.name.removePrefix(CRED_CLAIM_STATUS_PREFIX) }
        }

        /**
         * This is null when the Cred has no card pin or the pin has no facility code.
         */
        fun getFacilityCode(cred: Cred): Int? = cred.cardPin?.facilityCode
    }
}
