/*
 * Runs the daemon's background jobs against the Python API script. With the PER_CLASS lifecycle,
 * one script and one daemon serve every test in the class and are stopped in @AfterAll. Each test
 * makes its own Creds with newCred and changes rows through tx. It then uses eventually to wait
 * until the daemon has pushed the change to the API or written ids and statuses back to the Cred.
 * API state is read back with GET requests to the script.
 */
package z9.drivers.any2any

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.Any2AnyStub
import z9.TestDaemon
import z9.cred
import z9.eventually
import z9.newCred
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.testConfig
import z9.tx

/** The jobs of the daemon, run against the API stand-in; each test works on Creds of its own. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Any2AnyDaemonTest {
    /**
     * Field initialisers run once per class under PER_CLASS. The script starts first because the
     * daemon's config needs its URL.
     */
    private val stub = Any2AnyStub("c1")
    private val daemon = TestDaemon(testConfig(stub))
    private val db = daemon.db
    private val json = ObjectMapper()

    @AfterAll
    fun stop() {
        // The daemon stops before the script, so its threads are gone before the API disappears.
        daemon.close()
        stub.close()
    }

    private fun get(path: String): JsonNode = json.readTree(stub.call("GET", path).body())

    /** The credentials (not removed) of one Cred. */
    private fun listed(kind: String, credUnid: Int) = get("/api/v1/$kind").filter { it["refId"].asText() == credUnid.toString() }

    /**
     * Changes the name through a loaded entity, so the commit raises the Cred's version as well.
     */
    private fun rename(credUnid: Int, name: String) = db.tx { (it.get(Cred::class.java, credUnid)).name = name }

    @Test
    fun credBecomesCredentialWithIdAndDeepLinkWrittenBackAndFollowsChangesAndDelete() {
        val unid = db.newCred("Badge")
        // The registration code is null until the daemon has created the credential and written
        // its id back, which is why eventually waits on it.
        val code = eventually { db.cred(unid).cardPin.registrationCode }
        val credential = get("/api/v1/credentials/$code")
        // The name on the card is the holder name, " - ", then the Cred name, here "Holder" and
        // "Badge".
        assertEquals("Holder - Badge", credential["nameOnCard"].asText())
        // The expected value is the Base64 form of the four-byte card number 258 set by newCred.
        assertEquals("AAABAg==", credential["rawData"].asText())
        assertEquals(credential["deepLinkUrl"].asText(), db.cred(unid).cardPin.registrationUrl)

        rename(unid, "Badge 2")
        eventually { get("/api/v1/credentials/$code")["nameOnCard"].asText() == "Holder - Badge 2" }
        // Exactly one credential still lists this refId, so the rename updated the existing one
        // rather than adding another.
        assertEquals(1, listed("credentials", unid).size)

        // Deleting the Cred shows up on the API as status REMOVED on the same id.
        db.tx { it.delete(it.get(Cred::class.java, unid)) }
        eventually { get("/api/v1/credentials/$code")["status"].asText() == "REMOVED" }
    }

    @Test
    fun credentialRemovedOnTheServerIsMadeAgainAndThenUpdated() {
        val unid = db.newCred("Phone")
        val first = eventually { db.cred(unid).cardPin.registrationCode }
        // The script answers 204 to a delete of an existing credential.
        assertEquals(204, stub.call("DELETE", "/api/v1/credentials/$first").statusCode())
        // The REMOVED event changes the Cred's claim status, and so its version: the next round syncs it.
        val second = eventually { db.cred(unid).cardPin.registrationCode.takeIf { it != first } }
        // The new code matches the only credential left for this refId, so the removed one was
        // replaced and not revived.
        assertEquals(second, listed("credentials", unid).single()["id"].asText())

        rename(unid, "Phone 2")
        eventually { get("/api/v1/credentials/$second")["nameOnCard"].asText() == "Holder - Phone 2" }
        assertEquals(second, listed("credentials", unid).single()["id"].asText())
    }

    @Test
    fun administratorCredGetsAnAdminCredentialThatFollowsTheFlag() {
        val unid = db.newCred("Admin", administrator = true)
        // singleOrNull stays null until exactly one admin credential lists this refId, so
        // eventually keeps waiting until then.
        val first = eventually { listed("admin-credentials", unid).singleOrNull()?.get("id")?.asText() }
        val setAdministrator = { value: Boolean -> db.tx { it.get(Cred::class.java, unid).doorAccessModifiers.administrator = value } }

        setAdministrator(false)
        eventually { get("/api/v1/admin-credentials/$first")["status"].asText() == "REMOVED" }
        // Clearing the flag removes only the admin credential; the ordinary credential stays.
        assertEquals(1, listed("credentials", unid).size)

        setAdministrator(true)
        val second = eventually { listed("admin-credentials", unid).singleOrNull()?.get("id")?.asText() }
        // Setting the flag again creates a new admin credential with a different id.
        assertNotEquals(first, second)
        rename(unid, "Admin 2")
        eventually { get("/api/v1/admin-credentials/$second")["nameOnCard"].asText() == "Holder - Admin 2" }
        assertEquals(second, listed("admin-credentials", unid).single()["id"].asText())
    }

    /**
     * True when exactly one SyncStateElement of this type records the object's current version.
     * entity is pasted into the HQL as an entity name, for example "Priv" or "Dev".
     */
    private fun synced(type: SyncObjType, entity: String, objUnid: Int) = db.tx {
        it.createQuery("select count(s) from SyncStateElement s, $entity o where s.syncObjType = :type and s.objUnid = o.unid and s.version = o.version and o.unid = :unid")
            .setParameter("type", type).setParameter("unid", objUnid).uniqueResult() as Long == 1L
    }

    @Test
    fun changedPrivilegeScheduleOrDoorSyncsItsCredsAgain() {
        val unid = db.newCred("Door", administrator = true)
        // The Cred is linked through a CredPrivBinding to a privilege. A DoorAccessPrivElement
        // links that privilege to a door and a schedule, so changes to any of the three reach the
        // Cred.
        val (privUnid, schedUnid, doorUnid) = db.tx { session ->
            val priv = DoorAccessPriv().apply { name = "Priv" }
            val sched = Sched().apply { name = "Always" }
            val door = Door().apply { name = "Front"; devPlatform = DevPlatform.Z9_DORMAKABA }
            listOf(priv, sched, door).forEach { session.save(it) }
            session.save(CredPrivBinding().apply { cred = session.get(Cred::class.java, unid); this.priv = priv })
            session.save(DoorAccessPrivElement().apply { this.door = door; doorAccessPriv = priv; this.sched = sched })
            Triple(priv.unid, sched.unid, door.unid)
        }
        // Settled: all four are synced at their versions, after the id and claim status were written back.
        eventually {
            // A claim status of null means the daemon has not yet finished writing the credential
            // back.
            db.cred(unid).cardPin.claimStatus != null && synced(SyncObjType.PRIV, "Priv", privUnid) && synced(SyncObjType.SCHED, "Sched", schedUnid) &&
                synced(SyncObjType.DEV, "Dev", doorUnid) && synced(SyncObjType.CRED, "Cred", unid)
        }
        // For each of the three objects, the test changes the Cred name behind Hibernate's back,
        // checks it is not pushed, then changes the object and expects the name to appear.
        listOf(DoorAccessPriv::class.java to privUnid, Sched::class.java to schedUnid, Door::class.java to doorUnid).forEachIndexed { i, (clazz, objUnid) ->
            // A name written past Hibernate leaves the Cred's version as it was: only the change of
            // the object behind it brings the name to the API.
            db.tx { it.createNativeQuery("update Cred set name = :name where unid = :unid").setParameter("name", "Door $i").setParameter("unid", unid).executeUpdate() }
            // Waits for background rounds to run; the assertion then shows that the name alone did
            // not reach the API.
            Thread.sleep(6000)
            assertEquals(0, listed("credentials", unid).count { it["nameOnCard"].asText() == "Holder - Door $i" })
            // Renaming the object raises its version, which differs from the one recorded by sync.
            db.tx { session ->
                val obj = session.get(clazz, objUnid)
                when (obj) {
                    is DoorAccessPriv -> obj.name = "Priv $i"
                    is Sched -> obj.name = "Sched $i"
                    is Door -> obj.name = "Door $i"
                }
            }
            // The Cred is an administrator, so its admin credential carries the name here.
            eventually<Boolean> { listed("admin-credentials", unid).single()["nameOnCard"].asText() == "Holder - Door $i" }
        }
    }

    @Test
    fun statusEventsBecomeEvtsOnceEachAndTheClaimStatus() {
        val unid = db.newCred("Claim")
        val code = eventually { db.cred(unid).cardPin.registrationCode }
        // A newly created credential first leads to UNCLAIMED.
        eventually { db.cred(unid).cardPin.claimStatus == CredClaimStatus.UNCLAIMED }
        // The /stub/ path sets a status on the script side, which the daemon then reads as an
        // event.
        stub.call("POST", "/stub/credentials/$code/status", """{"status": "DEPLOYED"}""")
        eventually { db.cred(unid).cardPin.claimStatus == CredClaimStatus.CLAIMED }
        stub.call("POST", "/stub/credentials/$code/status", """{"status": "SUSPENDING"}""")
        // SUSPENDING maps to the claim status EXTERNAL_7.
        eventually { db.cred(unid).cardPin.claimStatus == CredClaimStatus.EXTERNAL_7 }

        val evts = db.tx { it.createQuery("from Evt e where e.evtCredRef.unid = :unid order by e.unid", Evt::class.java).setParameter("unid", unid).list() }
        // One Evt per status, in the order the statuses arrived.
        assertEquals(listOf(EvtCode.CRED_CLAIM_STATUS_UNCLAIMED, EvtCode.CRED_CLAIM_STATUS_CLAIMED, EvtCode.CRED_CLAIM_STATUS_EXTERNAL), evts.map { it.evtCode })
        assertEquals(EvtSubCode.EXTERNAL, evts[2].evtSubCode)
        assertEquals("Suspending", evts[2].externalSubCodeText)
        // Three different externalIds show that each event was saved once and none was dropped as
        // a duplicate.
        assertEquals(3, evts.map { it.externalId }.toSet().size)
    }
}
