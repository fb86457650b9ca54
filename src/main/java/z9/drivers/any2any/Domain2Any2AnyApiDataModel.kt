/*
 * Converts between the driver's domain objects and the API's data model in both directions.
 * Outbound, a Cred becomes a credential or admin-credential payload, with its data format chosen
 * from the cred template's layout. A BinaryFormat becomes a data format DTO whose parameter names
 * match the keys that toDataParams produces. Inbound, a polled credential status event is matched
 * back to its Cred through the refId, which outbound payloads fill with the cred unid, and is
 * turned into an EvtBuilder. Objects that do not apply raise SkipDomainObjectException, while
 * objects that apply but cannot be expressed raise UnconvertableDomainObjectException.
 */
package z9.drivers.any2any

import java.math.BigInteger
import java.util.Base64
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.any2any.api.ApiAdminCredentialJsonPayload
import z9.drivers.any2any.api.ApiCredentialJsonPayload
import z9.drivers.any2any.api.ApiDataFormatDataParamDto
import z9.drivers.any2any.api.ApiDataFormatDto
import z9.drivers.any2any.api.ApiEventDto
import z9.drivers.any2any.api.CredentialRecipientPayload
import z9.drivers.any2any.api.CredentialStatus
import z9.drivers.any2any.api.CredentialStatusChanged
import z9.drivers.any2any.api.DataParamRepresentation
import z9.drivers.any2any.api.EventData
import z9.drivers.any2any.api.EventType
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryElement
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhoneType
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredRef
import z9.xml.CredTemplateRef
import z9.xml.DataFormatRef
import z9.xml.DataLayoutRef

/**
 * Site code sent for WIEGAND_SENSOR credentials when DbFacade.getFacilityCode returns null.
 */
val DEFAULT_FACILITY_CODE: Int? = 0

class Domain2Any2AnyApiDataModel(val customerId: String, val logPrefix: String) {
    private val logger = UnobfuscatedLoggerFactory.getLogger(this.javaClass, "z9.drivers.any2any", "Domain2Any2AnyApiDataModel")

    /**
     * Encodes the card number for RAW payloads as exactly four big-endian bytes, then as Base64. A
     * cred with no card number is skipped, and one that needs more than 32 bits (above 4294967295)
     * is unconvertible.
     */
    fun toRawData(cred: Cred): String {
        val credNum: BigInteger = cred.cardPin?.credNum ?: throw SkipDomainObjectException("No card number")
        if (credNum.bitLength() > 32) {
            throw UnconvertableDomainObjectException("CredNum ${credNum} is not convertible to Int")
        }
        val credNumBytes = credNum.toByteArray()
        // For credNum 258, toByteArray gives [0x01, 0x02], which is copied to offset 2 to give [0,
        // 0, 1, 2], or "AAABAg==". For 4294967295 it gives five bytes with a leading 0x00, and
        // copying from index 1 drops that byte.
        val credNumBytes32 = ByteArray(4)
        // toByteArray may prepend a sign byte, so keep only the last 4 bytes
        credNumBytes.copyInto(
            credNumBytes32,
            destinationOffset = maxOf(0, 4 - credNumBytes.size),
            startIndex = maxOf(0, credNumBytes.size - 4)
        )
        return Base64.getEncoder().encodeToString(credNumBytes32)
    }

    /**
     * Builds the named values the API needs for each non-RAW format. The keys are the same names
     * that toApiDataFormatDataParamDto gives to card-number and facility-code elements. RAW needs
     * no params, so it returns before the card number is even checked.
     */
    fun toDataParams(cred: Cred, dataFormatShortName: String): Map<String, String> {
        if (dataFormatShortName == "RAW") {
            return emptyMap()
        }
        val credNum: BigInteger = cred.cardPin?.credNum ?: throw SkipDomainObjectException("No card number")

        // The card number must fit in 16 bits (0 to 65535) and the site code must be at most 255.
        // For example, credNum 1234 with facility code 17 yields cardNumber "1234" and siteCode
        // "17".
        if (dataFormatShortName == "WIEGAND_SENSOR") {
            val facilityCode = DbFacade.getFacilityCode(cred) ?: DEFAULT_FACILITY_CODE
            ?: throw SkipDomainObjectException("no facility code")
            if (credNum.bitLength() > 16) {
                throw UnconvertableDomainObjectException("CredNum ${credNum} does not fit in 16 bits")
            }
            if (facilityCode > 255) {
                throw UnconvertableDomainObjectException("facilityCode ${facilityCode} > 255")
            }
            return mapOf("cardNumber" to credNum.toString(), "siteCode" to facilityCode.toString())
        } else if (dataFormatShortName == "32BIT_UID") {
            if (credNum.bitLength() > 32) {
                throw UnconvertableDomainObjectException("CredNum ${credNum} does not fit in 32 bits")
            }
            return mapOf("cardNumber" to credNum.toString())
        } else {
            throw UnconvertableDomainObjectException("Unknown dataFormatShortName: $dataFormatShortName")
        }
    }

    /**
     * Each missing link from cred to template, card-pin template and technology skips the cred, as
     * does a technology other than ANY2ANY_LOOP. The format name starts as RAW. It changes only
     * when the layout is BASIC, its format is BINARY and its tag is one of the two recognised
     * tags; any other layout, format or tag keeps RAW.
     */
    fun toApiCredentialJsonPayload(cred: Cred): ApiCredentialJsonPayload {
        logger.info("${logPrefix}toApiCredentialJsonPayload: ${CredRef(cred)}")
        val credTemplate = cred.credTemplate ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        logger.info("${logPrefix}toApiCredentialJsonPayload: ${CredRef(cred)} has ${CredTemplateRef(credTemplate)}")
        val cpt = credTemplate.cardPinTemplate ?: throw SkipDomainObjectException("CredTemplate does not have a cardPinTemplate")
        val ct = cpt.credTechnology ?: throw SkipDomainObjectException("CardPinTemplate does not have a credTechnology")
        if (ct != CredTechnology.ANY2ANY_LOOP) {
            throw SkipDomainObjectException("CredTechnology is not ${CredTechnology.ANY2ANY_LOOP}: $ct")
        }
        var dataFormatShortName = "RAW"
        cpt.dataLayout?.let { dataLayout ->
            logger.info("${logPrefix}toApiCredentialJsonPayload: ${CredRef(cred)} has ${DataLayoutRef(dataLayout)}")
            if (dataLayout.layoutType == DataLayoutType.BASIC) {
                val basicDataLayout = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java)
                basicDataLayout.dataFormat?.let { dataFormat ->
                    logger.info("${logPrefix}toApiCredentialJsonPayload: ${CredRef(cred)} has ${DataFormatRef(dataFormat)}")
                    if (dataFormat.dataFormatType == DataFormatType.BINARY) {
                        val binaryFormat = ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
                        if (binaryFormat.tag == "ANY2ANY_LOOP_32BIT_UID") {
                            dataFormatShortName = "32BIT_UID"
                        } else if (binaryFormat.tag == "ANY2ANY_LOOP_WIEGAND_SENSOR") {
                            dataFormatShortName = "WIEGAND_SENSOR"
                        } else {
                            logger.info("${logPrefix}toApiCredentialJsonPayload: ${CredRef(cred)} has unknown tag, will use RAW: ${binaryFormat.tag}")
                        }
                    }
                }
            }
        }
        logger.info("dataFormatShortName=${dataFormatShortName}")
        val phoneNumber = getPhoneNumber(cred)
        val emailAddress = getEmailAddress(cred)
        // A recipient needs at least one way to be reached, and either contact may still be null
        // inside the payload.
        if (phoneNumber == null && emailAddress == null) {
            throw SkipDomainObjectException("${CredRef(cred)} has no email address or phone number")
        }
        val credentialRecipientPayload = CredentialRecipientPayload(
            email = emailAddress,
            phoneNumber = phoneNumber,
        )
        // rawData is filled only for RAW, and dataParams is empty for RAW, so exactly one of them
        // carries the card number. Exceptions from either helper escape to the caller. refId
        // carries the cred unid, which toEvtBuilder later parses back.
        return ApiCredentialJsonPayload(
            customerId = this.customerId,
            refId = cred.unid.toString(),
            cardProfile = CARD_PROFILE,
            pdfDesign = PDF_DESIGN,
            nameOnCard = getNameOnCard(cred),
            dataFormat = dataFormatShortName,
            rawData = if (dataFormatShortName != "RAW") null else toRawData(cred),
            recipient = credentialRecipientPayload,
            dataParams = toDataParams(cred, dataFormatShortName),
            providerExtensions = listOf(),
        )
    }

    /**
     * Only creds whose door access modifiers mark them as administrator are sent, and a null flag
     * counts as false. Unlike the credential payload, no card-pin template, technology or card
     * number is needed.
     */
    fun toApiAdminCredentialJsonPayload(cred: Cred): ApiAdminCredentialJsonPayload {
        val doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
        val isAdministrator = doorAccessModifiers.administrator ?: false
        if (!isAdministrator) {
            throw SkipDomainObjectException("Not an administrator")
        }
        logger.info("${logPrefix}toApiAdminCredentialJsonPayload: ${CredRef(cred)}")
        val phoneNumber = getPhoneNumber(cred)
        val emailAddress = getEmailAddress(cred)
        if (phoneNumber == null && emailAddress == null) {
            throw SkipDomainObjectException("${CredRef(cred)} has no email address or phone number")
        }
        val credentialRecipientPayload = CredentialRecipientPayload(
            email = emailAddress,
            phoneNumber = phoneNumber,
        )
        return ApiAdminCredentialJsonPayload(
            customerId = this.customerId,
            refId = cred.unid.toString(),
            pdfDesign = PDF_DESIGN,
            nameOnCard = getNameOnCard(cred),
            recipient = credentialRecipientPayload,
            providerExtensions = listOf(),
        )
    }

    /**
     * Gives "holder name - cred name", so holder "H" with cred "C" gives "H - C". A cred with no
     * holder uses its own name alone.
     */
    private fun getNameOnCard(cred: Cred): String {
        return cred.credHolder?.let { credHolder ->
            "${credHolder.name} - ${cred.name}"
        } ?: cred.name
    }

    /**
     * Takes the last MOBILE phone in the holder's list, since each match overwrites the one
     * before. A blank or missing number, or a cred with no holder, yields null.
     */
    private fun getPhoneNumber(cred: Cred): String? {
        return cred.credHolder?.let { credHolder ->
            var mobileNumber: String? = null
            credHolder.phones.forEach { credHolderPhone ->
                if (credHolderPhone.type == CredHolderPhoneType.MOBILE) {
                    mobileNumber = credHolderPhone.phoneNumber
                }
            }
            if (NullSafe.isNullOrBlank(mobileNumber)) {
                null
            } else {
                mobileNumber!!
            }
        }
    }

    /**
     * Same rule as getPhoneNumber, applied to HOME emails: the last one wins and a blank address
     * counts as absent.
     */
    private fun getEmailAddress(cred: Cred): String? {
        return cred.credHolder?.let { credHolder ->
            var emailAddress: String? = null
            credHolder.emails.forEach { credHolderEmail ->
                if (credHolderEmail.type == CredHolderEmailType.HOME) {
                    emailAddress = credHolderEmail.emailAddress
                }
            }
            if (NullSafe.isNullOrBlank(emailAddress)) {
                null
            } else {
                emailAddress!!
            }
        }
    }

    /**
     * Only BINARY formats are converted. maxBytes rounds maxBits up to whole bytes, so 26 bits
     * give (26 + 7) / 8 = 4.
     */
    fun toApiDataFormatDto(dataFormat: DataFormat): ApiDataFormatDto {
        if (dataFormat.dataFormatType != DataFormatType.BINARY) {
            throw SkipDomainObjectException("DataFormat is not BINARY: ${DataFormatRef(dataFormat)}")
        }
        val binaryFormat = ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
        val maxBits = binaryFormat.maxBits
        val maxBytes = (maxBits + 7) / 8
        val dataParams = mutableListOf<ApiDataFormatDataParamDto>()
        if (binaryFormat.elements.isEmpty()) {
            throw UnconvertableDomainObjectException("BinaryFormat has no elements: ${DataFormatRef(dataFormat)}")
        }
        // A skipped element only drops out of the list, with a warning. An unconvertible element
        // aborts the whole format.
        binaryFormat.elements.forEach { element ->
            try {
                val dataParam = toApiDataFormatDataParamDto(element)
                dataParams.add(dataParam)
            } catch (e: SkipDomainObjectException) {
                logger.warn("${logPrefix}toApiDataFormatDto: ${DataFormatRef(dataFormat)}: ${e.message}")
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("${logPrefix}toApiDataFormatDto: ${DataFormatRef(dataFormat)}: ${e.message}")
                throw e
            }
        }
        // If every element was skipped, the format as a whole is unconvertible.
        if (dataParams.isEmpty()) {
            throw UnconvertableDomainObjectException("empty dataParams: ${DataFormatRef(dataFormat)}")
        }
        // The format's name, maxBytes, the parameter list and "cardNumber" go in the positions
        // shown, and the other positions get null or false.
        return ApiDataFormatDto(null, null, binaryFormat.name, null, maxBytes, false, dataParams, "cardNumber", null, null)
    }

    /**
     * Only FIELD elements for the card number or the facility code become parameters, named
     * cardNumber and siteCode. Every other element is skipped.
     */
    private fun toApiDataFormatDataParamDto(e: BinaryElement): ApiDataFormatDataParamDto {
        val shortName = if (e.type == BinaryElementType.FIELD) {
            val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
            when(fbe.field) {
                DataFormatField.CRED_NUM -> "cardNumber"
                DataFormatField.FACILITY_CODE -> "siteCode"
                else -> throw SkipDomainObjectException("skip ${fbe.field}")
            }
        } else {
            throw SkipDomainObjectException("skip ${e.type}")
        }
        // The bit offset is rounded up to a byte and one is added: start 0 gives 1, start 8 gives
        // 2, and start 1 also gives 2. Lengths must be whole bytes, so 16 bits give 2 while 26
        // bits are unconvertible.
        val offsetInBits = e.start
        val offsetInBytes = (offsetInBits + 7) / 8
        val lengthInBits = e.len
        if (lengthInBits % 8 != 0) {
            throw UnconvertableDomainObjectException("lengthInBits ${lengthInBits} is not a multiple of 8")
        }
        val lengthInBytes = lengthInBits / 8
        return ApiDataFormatDataParamDto(shortName, offsetInBytes + 1, lengthInBytes, DataParamRepresentation.NUMERIC, null)
    }

    /**
     * Turns one polled event into an EvtBuilder, or returns null to drop it. Only
     * CREDENTIAL_STATUS_CHANGED produces a builder. Reader-data events are dropped silently, and
     * any other type is dropped with a warning.
     */
    fun toEvtBuilder(
        apiEventDto: ApiEventDto,
        dbFacade: DbFacade,
        session: Session,
        controllerRef: EvtDevRef,
        accountRef: EvtAccountRef?
    ): EvtBuilder? {
        return when(apiEventDto.type) {
            EventType.LEGIC_CONNECT_READER_DATA_RECEIVED -> {
                // ignore
                null
            }
            EventType.CREDENTIAL_STATUS_CHANGED -> {
                val data: EventData = apiEventDto.data ?: throw UnconvertableDomainObjectException("data is null")
                val credentialStatusChanged = data as? CredentialStatusChanged
                    ?: throw UnconvertableDomainObjectException("data is not CredentialStatusChanged: ${data.javaClass.name}")
                val status = credentialStatusChanged.status
                // refId must parse as an Int and must name a Cred that exists in the session;
                // otherwise the event is unconvertible.
                val credUnid = credentialStatusChanged.refId?.toIntOrNull() ?: throw UnconvertableDomainObjectException("credentialStatusChanged.refId is null or non-integer: ${credentialStatusChanged.refId}")
                val cred = session.get(Cred::class.java, credUnid) ?: throw UnconvertableDomainObjectException("no Cred found for unid=${credUnid}")
                // When the poll is scoped to an account, the cred must belong to that same account
                // unid. A cred with no account is rejected too.
                if (accountRef != null) {
                    val credAccount = cred.account
                    if (credAccount == null) {
                        throw UnconvertableDomainObjectException(
                            "${CredRef(cred)} account is null, expected ${accountRef}"
                        )
                    }
                    if (accountRef.unid != credAccount.unid) {
                        throw UnconvertableDomainObjectException(
                            "${CredRef(cred)} has ${EvtAccountRef(credAccount)}, expected ${accountRef}"
                        )
                    }
                }
                val evtCode = toEvtCodeFromCredentialStatus(status)
                // The controller reference fills both the device and the controller of the event,
                // and hwDateTime is built from the API timestamp.
                val b = EvtBuilder(evtCode)
                    .externalId(apiEventDto.id)
                    .hwDateTime(DateTime(apiEventDto.timestamp))
                    .evtDevRef(controllerRef)
                    .evtControllerRef(controllerRef)
                    .credAndCredHolder(cred)
                    .evtAccountRef(accountRef)
                // Both external branches attach text looked up through Messages in the default
                // locale. For CRED_CLAIM_STATUS_EXTERNAL, the sub code is EXTERNAL and the status
                // name, for example "REMOVING", becomes the external sub code id.
                if (evtCode == EvtCode.EXTERNAL) {
                    b.externalEvtCodeId(apiEventDto.type.toString())
                        .externalEvtCodeText(Messages.getString("Any2Any.EventType.${apiEventDto.type}"))
                        .externalSubCodeId(status?.toString())
                        .externalSubCodeText(Messages.getString("Any2Any.CredentialStatus.${status}"))
                } else if (evtCode == EvtCode.CRED_CLAIM_STATUS_EXTERNAL) {
                    b.evtSubCode(EvtSubCode.EXTERNAL)
                        .externalSubCodeId(status?.toString())
                        .externalSubCodeText(Messages.getString("Any2Any.CredentialStatus.${status}"))
                }
                b
            }
            else -> {
                logger.warn("Unknown/unsupported EventType: ${apiEventDto.type}: ${apiEventDto}")
                null
            }
        }
    }

    /**
     * Maps each API status to a claim status, with null and UNKNOWN both mapping to unknown.
     * Transitional and failed states share CRED_CLAIM_STATUS_EXTERNAL and are told apart by the
     * sub code that toEvtBuilder adds. The when has no else, so a new CredentialStatus value must
     * be listed here before this compiles.
     */
    private fun toEvtCodeFromCredentialStatus(status: CredentialStatus?): EvtCode {
        return when(status) {
            null -> EvtCode.CRED_CLAIM_STATUS_UNKNOWN
            CredentialStatus.NOT_ISSUED -> EvtCode.CRED_CLAIM_STATUS_NONE
            CredentialStatus.UNKNOWN -> EvtCode.CRED_CLAIM_STATUS_UNKNOWN
            CredentialStatus.AVAILABLE -> EvtCode.CRED_CLAIM_STATUS_UNCLAIMED
            CredentialStatus.UPDATING -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.DEPLOYED -> EvtCode.CRED_CLAIM_STATUS_CLAIMED
            CredentialStatus.REMOVING -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.REMOVED -> EvtCode.CRED_CLAIM_STATUS_REMOVED
            CredentialStatus.ADDING -> EvtCode.CRED_CLAIM_STATUS_IN_PROGRESS
            CredentialStatus.ADD_FAILED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.UPDATE_FAILED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.REMOVE_FAILED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.REDEPLOYING -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.UNAVAILABLE_SUSPENDED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.SUSPENDING -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.SUSPENDED -> EvtCode.CRED_CLAIM_STATUS_SUSPENDED
            CredentialStatus.RESUMING -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.RESUME_FAILED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
            CredentialStatus.SUSPEND_FAILED -> EvtCode.CRED_CLAIM_STATUS_EXTERNAL
        }
    }

    /**
     * These values are shared by every instance and can be written only from inside this class.
     * While they are null, the NON_NULL setting in Any2AnyApiJson leaves cardProfile and pdfDesign
     * out of the request JSON.
     */
    companion object {
        var CARD_PROFILE: String? = null
            private set
        var PDF_DESIGN: String? = null
            private set
    }
}
