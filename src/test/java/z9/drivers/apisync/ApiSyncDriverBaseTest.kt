/*
 * Integration test of the sync driver against a stub API server that goes down and comes back on
 * the same port. A credential created while the server is down must leave no SyncStateElement row.
 * Once a new stub listens, it must be synced and recorded.
 */
package z9.drivers.apisync

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.Any2AnyStub
import z9.TestDaemon
import z9.cred
import z9.eventually
import z9.newCred
import z9.testConfig
import z9.tx

class ApiSyncDriverBaseTest {

    @Test
    fun elementThatFailsIsNotRecordedAndIsSyncedOnceTheConnectionIsBack() {
        val first = Any2AnyStub("c1")
        // The port is read from the stub URL so the second stub can listen where the daemon's
        // config already points.
        val port = first.url.substringAfterLast(':').toInt()
        TestDaemon(testConfig(first)).use { daemon ->
            val db = daemon.db
            val before = db.newCred("Before")
            // A registration code on the first credential shows syncing works before the outage.
            eventually { db.cred(before).cardPin.registrationCode }
            first.close()
            val unid = db.newCred("While away")
            // Gives the driver time to try, and fail, to sync the new credential while no stub is
            // listening.
            Thread.sleep(7000)
            val stored = { db.tx { it.createQuery("select count(s) from SyncStateElement s where s.objUnid = :unid").setParameter("unid", unid).uniqueResult() } }
            assertEquals(0L, stored())
            Any2AnyStub("c1", port = port).use { second ->
                val code = eventually { db.cred(unid).cardPin.registrationCode }
                // The code stored locally must be found on the second stub, proving the credential
                // reached it.
                assertEquals(200, second.call("GET", "/api/v1/credentials/$code").statusCode())
                assertEquals(1L, stored())
            }
        }
    }
}
