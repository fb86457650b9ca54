/*
 * Support code for the daemon tests. It covers the Python API script run as a child process, and a
 * config that points a daemon at that script with a fresh in-memory H2 database. It also holds a
 * daemon wrapper that can be closed, a transaction helper that retries, a Cred fixture and a
 * polling helper. Tests usually start the script, build testConfig from it, start a TestDaemon and
 * create Creds with newCred. They wait with eventually, then close the daemon before the script.
 */
package z9

import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import javax.persistence.OptimisticLockException
import org.hibernate.Session
import z9.config.Z9DaemonConfig
import z9.daemon.start
import z9.db.DbFacade
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.DoorAccessModifiers
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType

/** The API stand-in from stubs/, started on a free port. */
class Any2AnyStub(vararg customers: String, val apiKey: String = "test-key", port: Int = 0) : AutoCloseable {
    /**
     * The script gets the port (0 by default), the key and one --customer pair per customer name.
     * For example, "c1" becomes --customer c1=Customer c1.
     */
    private val process = ProcessBuilder(listOf("python3", "stubs/any2any_stub.py", "--port", "$port", "--api-key", apiKey) +
        customers.flatMap { listOf("--customer", "$it=Customer $it") }).start()
    /**
     * readLine blocks until the script prints its first line. The URL is that line without the
     * "listening on " prefix, so that line has to come before any other output.
     */
    val url: String = process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    private val http = HttpClient.newHttpClient()

    /**
     * Every request carries apiKey in the X-Api-Key header, and a call without a body sends none.
     * java.net.http returns any status code rather than throwing, so tests check statusCode()
     * themselves.
     */
    fun call(method: String, path: String, body: String? = null): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI.create(url + path)).header("X-Api-Key", apiKey)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString())

    override fun close() {
        // destroy only asks the process to end; waitFor makes close return after it has exited.
        process.destroy()
        process.waitFor()
    }
}

/**
 * Every call draws a new random database name, so two configs never share data. DB_CLOSE_DELAY=-1
 * keeps the H2 in-memory database alive after its last connection closes. Because of that, a
 * second daemon on the same config sees the first one's rows.
 */
fun testConfig(stub: Any2AnyStub?) = Z9DaemonConfig().apply {
    jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
    // With no script given, the URL falls back to a fixed local address and the key stays null.
    any2AnyDriverConfig.apiUrl = stub?.url ?: "http://127.0.0.1:9"
    any2AnyDriverConfig.apiKey = stub?.apiKey
    any2AnyDriverConfig.customerId = "c1"
}

/** The daemon as main starts it, stopped by interrupting its threads. */
class TestDaemon(val config: Z9DaemonConfig) : AutoCloseable {
    /**
     * The group is passed to start, and close interrupts this same group and counts its active
     * threads.
     */
    private val threadGroup = ThreadGroup("test")
    val driver = start(config, threadGroup)
    val db: DbFacade = driver.daemonGlobals.dbFacade

    /** An interrupt that lands inside an HTTP call may be lost, so it is sent until the threads are gone. */
    override fun close() {
        // Each round interrupts every thread in the group, waits 100 ms and ends once none is
        // active. If threads remain after the default 40 s of eventually, it throws
        // AssertionError.
        eventually {
            threadGroup.interrupt()
            Thread.sleep(100)
            threadGroup.activeCount() == 0
        }
    }
}

/** One transaction, tried again when the daemon changed the same rows meanwhile. */
fun <T> DbFacade.tx(work: (Session) -> T): T {
    // There are up to five attempts, each with a new session. An OptimisticLockException waits 300
    // ms and tries again. Any other exception leaves at once, after the finally block has closed
    // the session.
    repeat(5) {
        val session = openSessionNoCache()
        try {
            session.beginTransaction()
            // The result of work is returned only after the flush and commit succeed. A version
            // conflict raised while committing also lands in the catch below and causes a retry.
            return work(session).also { DbFacade.flushAndCommitIfTransactionActive(session) }
        }
        catch (e: OptimisticLockException) {
            Thread.sleep(300)
        }
        finally {
            // This runs on every path, including the return inside try, so each attempt closes its
            // own session.
            closeSession(session)
        }
    }
    // Reached only after five conflicts in a row.
    throw AssertionError("conflicting changes")
}

/**
 * Reads the Cred in a transaction of its own, so each poll in a test sees what the daemon has
 * committed by then.
 */
fun DbFacade.cred(unid: Int): Cred = tx { it.get(Cred::class.java, unid) }

/** A Cred of technology ANY2ANY_LOOP whose holder has a HOME email. */
fun DbFacade.newCred(name: String, administrator: Boolean = false): Int = tx { session ->
    val template = CredTemplate().apply { this.name = "Loop"; cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.ANY2ANY_LOOP } }
    val holder = CredHolder().apply { this.name = "Holder"; emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = "h@example.com" }) }
    session.save(template)
    session.save(holder)
    val cred = Cred().apply {
        this.name = name
        // Card number 258 is what the daemon tests expect as rawData and in the data params.
        cardPin = CardPin().apply { credNum = BigInteger.valueOf(258) }
        credTemplate = template
        credHolder = holder
        doorAccessModifiers = DoorAccessModifiers().apply { this.administrator = administrator }
    }
    session.save(cred)
    cred.unid
}

/** Polls until check gives a value other than null or false. */
fun <T> eventually(seconds: Int = 40, check: () -> T?): T {
    // Deadline in milliseconds; for example, the default 40 gives now + 40000.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        val result = check()
        // Any result other than null or false ends the wait. A check can therefore return a found
        // value, such as a registration code, or simply true, and the caller gets that value back.
        if (result != null && result != false) return result
        // The check runs once before the deadline is tested, so it always runs at least once.
        if (System.currentTimeMillis() > end) throw AssertionError("not reached in $seconds s")
        Thread.sleep(200)
    }
}
