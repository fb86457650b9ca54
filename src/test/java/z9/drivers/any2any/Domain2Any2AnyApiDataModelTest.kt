/*
 * Unit tests for Domain2Any2AnyApiDataModel's conversions. These cover the card number to rawData
 * and data params, a Cred to the credential and admin payloads, a BinaryFormat to a data format
 * DTO, and API events to EvtBuilders. They also test saveEvtIfNotDuplicate and
 * evtCodeToCredClaimStatus on DbFacade. Most tests build unsaved objects. WithDatabase uses the
 * shared in-memory H2 database of the companion object, whose two accounts and one Cred are
 * created on first use and reused by every test after that.
 */
package z9.drivers.any2any

import java.math.BigInteger
import java.util.Base64
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.any2any.api.Any2AnyApiJson
import z9.drivers.any2any.api.ApiDataFormatDataParamDto
import z9.drivers.any2any.api.DataParamRepresentation.NUMERIC
import z9.om.account.Account
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredClaimStatus
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.DoorAccessModifiers
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.dev.Dev
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode

class Domain2Any2AnyApiDataModelTest {
    /**
     * The customer "c1" given here is what the payload assertions expect as customerId.
     */
    private val model = Domain2Any2AnyApiDataModel("c1", "")

    /**
     * Returns a Cred that has only a CardPin with a card number and facility code, which is all
     * rawData and dataParams read.
     */
    private fun credNum(n: BigInteger?, facilityCode: Int? = null) =
        Cred().apply { cardPin = CardPin().apply { credNum = n; this.facilityCode = facilityCode } }

    /**
     * Adds two HOME emails, "old@x" first and then the given one. The payload tests expect the
     * given one as the recipient's email.
     */
    private fun holder(email: String? = "a@x", phone: String? = "+1") = CredHolder().apply {
        name = "Alice"
        if (email != null) emails.addAll(listOf("old@x", email).map {
            CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = it }
        })
        if (phone != null) phones.add(CredHolderPhone().apply { type = CredHolderPhoneType.MOBILE; phoneNumber = phone })
    }

    /**
     * Builds a complete Cred: unid 42, name "Card 1", card number 258 with facility code 7, and a
     * holder. Its template has the given technology and, if a tag is given, a BinaryFormat with
     * that tag.
     */
    private fun loopCred(tag: String? = null, tech: CredTechnology? = CredTechnology.ANY2ANY_LOOP) =
        credNum(BigInteger.valueOf(258), 7).apply {
            unid = 42
            name = "Card 1"
            credHolder = holder()
            credTemplate = CredTemplate().apply {
                cardPinTemplate = CardPinTemplate().apply {
                    credTechnology = tech
                    if (tag != null) dataLayout = BasicDataLayout().apply { dataFormat = BinaryFormat().apply { this.tag = tag } }
                }
            }
        }

    @Nested
    inner class ToRawData {
        @Test
        fun `encodes the card number as 4 big-endian bytes in Base64`() {
            // 258 is 1×256 + 2, so the four big-endian bytes are 0, 0, 1, 2.
            assertEquals("AAABAg==", model.toRawData(credNum(BigInteger.valueOf(258))))
            // 2^32 − 1 is the largest 32-bit value; its four 0xFF bytes are -1 as signed Kotlin
            // bytes.
            val max = model.toRawData(credNum(BigInteger.ONE.shiftLeft(32) - BigInteger.ONE))
            assertArrayEquals(byteArrayOf(-1, -1, -1, -1), Base64.getDecoder().decode(max))
        }

        @Test
        fun `rejects over 32 bits and skips a missing card number`() {
            // 2^32 needs 33 bits, so it is unconvertable. A missing number leads to a skip
            // instead, and the two exception types tell these cases apart.
            assertThrows<UnconvertableDomainObjectException> { model.toRawData(credNum(BigInteger.ONE.shiftLeft(32))) }
            assertThrows<SkipDomainObjectException> { model.toRawData(Cred()) }
        }
    }

    @Nested
    inner class ToDataParams {
        @Test
        fun `RAW gives an empty map even without a card number`() {
            // RAW does not read the card number, so an empty Cred converts.
            assertEquals(emptyMap<String, String>(), model.toDataParams(Cred(), "RAW"))
        }

        @Test
        fun `WIEGAND_SENSOR uses the facility code, defaulting to 0, within 16 and 8 bits`() {
            // The limits are 65535 for the 16-bit card number and 255 for the 8-bit site code.
            assertEquals(mapOf("cardNumber" to "65535", "siteCode" to "255"),
                model.toDataParams(credNum(BigInteger.valueOf(65535), 255), "WIEGAND_SENSOR"))
            // With no facility code, siteCode is "0".
            assertEquals(mapOf("cardNumber" to "5", "siteCode" to "0"),
                model.toDataParams(credNum(BigInteger.valueOf(5)), "WIEGAND_SENSOR"))
            // 65536 and 256 are one past each limit, so both are unconvertable.
            assertThrows<UnconvertableDomainObjectException> { model.toDataParams(credNum(BigInteger.valueOf(65536), 1), "WIEGAND_SENSOR") }
            assertThrows<UnconvertableDomainObjectException> { model.toDataParams(credNum(BigInteger.valueOf(5), 256), "WIEGAND_SENSOR") }
        }

        @Test
        fun `32BIT_UID rejects over 32 bits and an unknown name is unconvertable`() {
            assertThrows<UnconvertableDomainObjectException> { model.toDataParams(credNum(BigInteger.ONE.shiftLeft(32)), "32BIT_UID") }
            // Any format name other than the known ones is unconvertable, even with a valid
            // number.
            assertThrows<UnconvertableDomainObjectException> { model.toDataParams(credNum(BigInteger.ONE), "OTHER") }
        }
    }

    @Nested
    inner class CredentialPayload {
        @Test
        fun `no data layout is RAW with rawData and the holder's contacts`() {
            // With no data layout the payload is RAW: the card number goes into rawData and
            // dataParams stays empty.
            val p = model.toApiCredentialJsonPayload(loopCred())
            assertEquals("RAW", p.dataFormat)
            assertEquals("AAABAg==", p.rawData)
            assertEquals(emptyMap<String, String>(), p.dataParams)
            // The name on the card is the holder name, " - ", then the Cred name; refId is unid 42
            // as text.
            assertEquals("Alice - Card 1", p.nameOnCard)
            assertEquals("a@x", p.recipient?.email)
            assertEquals("+1", p.recipient?.phoneNumber)
            assertEquals("c1", p.customerId)
            assertEquals("42", p.refId)
        }

        @Test
        fun `a known binary format tag picks its format and sends dataParams instead of rawData`() {
            // The tag is "ANY2ANY_LOOP_" plus the format name. With it, rawData is null and the
            // number is sent as decimal text in dataParams.
            val uid = model.toApiCredentialJsonPayload(loopCred("ANY2ANY_LOOP_32BIT_UID"))
            assertEquals("32BIT_UID", uid.dataFormat)
            assertNull(uid.rawData)
            assertEquals(mapOf("cardNumber" to "258"), uid.dataParams)
            val wiegand = model.toApiCredentialJsonPayload(loopCred("ANY2ANY_LOOP_WIEGAND_SENSOR"))
            assertEquals("WIEGAND_SENSOR", wiegand.dataFormat)
            // WIEGAND_SENSOR also sends facility code 7 as siteCode.
            assertEquals(mapOf("cardNumber" to "258", "siteCode" to "7"), wiegand.dataParams)
        }

        @Test
        fun `an unknown tag stays RAW`() {
            // A tag that names no known format falls back to RAW with rawData.
            val p = model.toApiCredentialJsonPayload(loopCred("SOMETHING_ELSE"))
            assertEquals("RAW", p.dataFormat)
            assertEquals("AAABAg==", p.rawData)
        }

        @Test
        fun `missing template parts or contacts skip the cred`() {
            // Each case misses a part the payload needs: the template, its CardPinTemplate, the
            // technology, or any email or phone.
            val creds = listOf(
                loopCred().apply { credTemplate = null },
                loopCred().apply { credTemplate.cardPinTemplate = null },
                loopCred(tech = null),
                loopCred().apply { credHolder = holder(email = null, phone = null) },
            )
            creds.forEach { assertThrows<SkipDomainObjectException> { model.toApiCredentialJsonPayload(it) } }
        }

        @Test
        fun `admin payload only for an administrator`() {
            // Both null modifiers and a false flag skip the Cred for the admin list.
            listOf(null, false).forEach { flag ->
                val c = loopCred().apply { doorAccessModifiers = flag?.let { DoorAccessModifiers().apply { administrator = it } } }
                assertThrows<SkipDomainObjectException> { model.toApiAdminCredentialJsonPayload(c) }
            }
            val admin = loopCred().apply { doorAccessModifiers = DoorAccessModifiers().apply { administrator = true } }
            // The admin payload carries the same name, refId and recipient as the ordinary one.
            val p = model.toApiAdminCredentialJsonPayload(admin)
            assertEquals("Alice - Card 1", p.nameOnCard)
            assertEquals("42", p.refId)
            assertEquals("a@x", p.recipient?.email)
        }
    }

    @Nested
    inner class ToApiDataFormatDto {
        private fun field(f: DataFormatField, start: Int, len: Int) =
            FieldBinaryElement().apply { field = f; this.start = start; this.len = len }

        @Test
        fun `bits become whole bytes with 1-based offsets`() {
            // 26 bits with the facility code at bits 0–7 and the card number at bits 8–23.
            val bf = BinaryFormat().apply {
                name = "W26"; maxBits = 26
                elements.addAll(listOf(field(DataFormatField.FACILITY_CODE, 0, 8), field(DataFormatField.CRED_NUM, 8, 16)))
            }
            val dto = model.toApiDataFormatDto(bf)
            // 26 bits round up to 4 whole bytes.
            assertEquals(4, dto.length)
            // Bit 0 with length 8 becomes byte 1 with length 1. Bit 8 with length 16 becomes byte
            // 8/8 + 1 = 2 with length 2. FACILITY_CODE maps to siteCode and CRED_NUM to
            // cardNumber.
            assertEquals(listOf(ApiDataFormatDataParamDto("siteCode", 1, 1, NUMERIC, null),
                ApiDataFormatDataParamDto("cardNumber", 2, 2, NUMERIC, null)), dto.dataParams)
        }

        @Test
        fun `an unaligned length or no elements is unconvertable`() {
            // A length of 12 bits is not a whole number of bytes.
            val unaligned = BinaryFormat().apply { maxBits = 26; elements.add(field(DataFormatField.CRED_NUM, 0, 12)) }
            assertThrows<UnconvertableDomainObjectException> { model.toApiDataFormatDto(unaligned) }
            // A format without elements is unconvertable as well.
            assertThrows<UnconvertableDomainObjectException> { model.toApiDataFormatDto(BinaryFormat().apply { maxBits = 26 }) }
        }
    }

    /** Parts that need the in-memory database. */
    @Nested
    inner class WithDatabase {
        /**
         * Each test opens its own session and closes it after the test.
         */
        private lateinit var session: Session
        /**
         * Controller unid 5 is what the built Evt must carry as its controller.
         */
        private val controller = EvtDevRef(Dev().apply { unid = 5; name = "ctl" })

        @BeforeEach
        fun open() { session = db.openSessionNoCache() }

        @AfterEach
        fun close() { db.closeSession(session) }

        /**
         * Parses a one-element JSON array with Any2AnyApiJson, the same way events from the API
         * are read.
         */
        private fun event(refId: String, status: String = "DEPLOYED", type: String = "CREDENTIAL_STATUS_CHANGED") =
            Any2AnyApiJson().toApiEventDtoList(
                """[{"id":"e1","customerId":"c1","credentialProvider":"LEGIC_CONNECT","type":"$type","objectId":"o1",
                "version":1,"timestamp":"2024-01-01T00:00:00Z","data":{"refId":"$refId","credentialType":"USER","status":"$status"}}]"""
            ).single()

        /**
         * The account defaults to account1, which owns the stored Cred.
         */
        private fun toEvt(refId: String, status: String = "DEPLOYED", account: Account = account1, type: String = "CREDENTIAL_STATUS_CHANGED") =
            model.toEvtBuilder(event(refId, status, type), db, session, controller, EvtAccountRef(account))

        @Test
        fun `reader data gives no event`() {
            // Reader data events give null instead of a builder.
            assertNull(toEvt("1", type = "LEGIC_CONNECT_READER_DATA_RECEIVED"))
        }

        @Test
        fun `a non-integer refId or a cred of another account is unconvertable`() {
            // "abc" is not an integer refId.
            assertThrows<UnconvertableDomainObjectException> { toEvt("abc") }
            // The Cred belongs to account1, so an event for account2 cannot use it.
            assertThrows<UnconvertableDomainObjectException> { toEvt(cred.unid.toString(), account = account2) }
        }

        @Test
        fun `DEPLOYED is claimed`() {
            val evt = toEvt(cred.unid.toString())!!.build()
            assertEquals(EvtCode.CRED_CLAIM_STATUS_CLAIMED, evt.evtCode)
            assertNull(evt.evtSubCode)
            // The event id "e1" becomes the externalId that duplicate detection compares.
            assertEquals("e1", evt.externalId)
            assertEquals(cred.unid, evt.evtCredRef.unid)
            assertEquals(account1.unid, evt.evtAccountRef.unid)
            assertEquals(5, evt.evtControllerRef.unid)
        }

        @Test
        fun `a status with no claim status is external with its text`() {
            // SUSPENDING has no matching claim status, so it becomes EXTERNAL with the status name
            // as id and its text from Messages.
            val evt = toEvt(cred.unid.toString(), "SUSPENDING")!!.build()
            assertEquals(EvtCode.CRED_CLAIM_STATUS_EXTERNAL, evt.evtCode)
            assertEquals(EvtSubCode.EXTERNAL, evt.evtSubCode)
            assertEquals("SUSPENDING", evt.externalSubCodeId)
            assertEquals("Suspending", evt.externalSubCodeText)
        }

        @Test
        fun `saveEvtIfNotDuplicate drops the same externalId from the same controller only`() {
            // The builders differ only in controller unid; all carry externalId "dup-1".
            fun builder(ctl: Int) = EvtBuilder(EvtCode.CRED_CLAIM_STATUS_CLAIMED).externalId("dup-1")
                .evtControllerRef(EvtDevRef(Dev().apply { unid = ctl }))
            assertNotNull(db.saveEvtIfNotDuplicate("", session, builder(1)))
            // The same externalId from the same controller is not saved and gives null.
            assertNull(db.saveEvtIfNotDuplicate("", session, builder(1)))
            // The same externalId from another controller is saved.
            assertNotNull(db.saveEvtIfNotDuplicate("", session, builder(2)))
        }
    }

    @Test
    fun `evtCodeToCredClaimStatus maps CRED_CLAIM_STATUS_X to X and nothing else`() {
        // Each CRED_CLAIM_STATUS_X code maps to the claim status of the same name X.
        listOf("NONE", "UNKNOWN", "UNCLAIMED", "IN_PROGRESS", "CLAIMED", "SUSPENDED", "REMOVED").forEach {
            assertEquals(CredClaimStatus.valueOf(it), DbFacade.evtCodeToCredClaimStatus(EvtCode.valueOf("CRED_CLAIM_STATUS_$it")))
        }
        // The EXTERNAL codes have no claim status and give null.
        assertNull(DbFacade.evtCodeToCredClaimStatus(EvtCode.CRED_CLAIM_STATUS_EXTERNAL))
        assertNull(DbFacade.evtCodeToCredClaimStatus(EvtCode.EXTERNAL))
    }

    companion object {
        /**
         * A named in-memory database that lives for the whole JVM. It is lazy, so only tests that
         * touch db create it.
         */
        val db by lazy { DbFacade("jdbc:h2:mem:unit;DB_CLOSE_DELAY=-1") }
        /**
         * One transaction saves two accounts and a Cred owned by the first account; the session is
         * closed whether or not the commit succeeds.
         */
        private val stored by lazy {
            val s = db.openSessionNoCache()
            try {
                s.beginTransaction()
                val a1 = Account().apply { name = "a1" }.also { s.save(it) }
                val a2 = Account().apply { name = "a2" }.also { s.save(it) }
                val c = Cred().apply { name = "Card 1"; account = a1 }.also { s.save(it) }
                DbFacade.flushAndCommit(s)
                Triple(a1, a2, c)
            } finally {
                db.closeSession(s)
            }
        }
        /**
         * These getters read through stored, so the first access to any of them creates the rows.
         */
        val account1 get() = stored.first
        val account2 get() = stored.second
        val cred get() = stored.third
    }
}
