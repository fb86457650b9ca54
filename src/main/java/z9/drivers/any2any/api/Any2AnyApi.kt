/*
 * Wraps the API's REST endpoints as blocking calls: each method runs a Ktor request inside
 * runBlocking, so the calling thread waits until the response is read and parsed. Every request
 * goes to baseUrl plus an /api/v1 path and carries apiKey in the X-Api-Key header. Failures take
 * three routes. An exception while sending becomes Any2AnyApiInvocationException. An unexpected
 * status is logged and thrown as HttpStatusCodeException with that code. A body that
 * Any2AnyApiJson cannot parse is logged with its raw JSON and rethrown unchanged. Request bodies
 * are logged only through filterRawDataPropertyInJson, which shortens long rawData values.
 */
package z9.drivers.any2any.api

import com.fasterxml.jackson.databind.JsonMappingException
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException

/**
 * One logger serves the whole file and is shared by every Any2AnyApi instance; each instance
 * prepends its own logPrefix to the lines it writes.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Any2AnyApi::class.java, "z9.drivers.any2any", "Any2AnyApi")

/**
 * Header name under which apiKey is sent on every request, whether GET, POST, PUT or DELETE.
 */
const val API_KEY = "X-Api-Key"

/**
 * Decides whether a failed response's body is read and logged at warn. It returns false for any
 * status up to 299 and for 401 and 404, and true for every other code, such as 400, 403, 409, 500
 * or 503.
 */
private fun logBodyForStatus(status: Int): Boolean {
    return when {
        status <= 299 -> false
        status == 401 -> false
        status == 404 -> false
        status > 500 -> true
        else -> true
    }
}

// Replaces long "rawData" values in a JSON string with a short placeholder
private fun filterRawDataPropertyInJson(json: String): String {
    // The pattern needs the pair written as "rawData":"..." with no space after the colon and no
    // double quote inside the value, and it matches the key in any letter case. A value of 200 or
    // more characters becomes, for example, "<filtered 350 chars>", while a shorter value is kept
    // as it is.
    val pattern = Regex("\"rawData\":\"([^\"]+)\"",RegexOption.IGNORE_CASE)
    return json.replace(pattern) { matchResult ->
        val rawData: String = matchResult.groupValues[1]
        if (rawData.length >= 200) {
            "\"rawData\":\"<filtered ${rawData.length} chars>\""
        } else {
            matchResult.value
        }
    }
}

/**
 * Holds no mutable state of its own; it uses the given client but never closes it.
 */
class Any2AnyApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val apiKey: String,
    private val logPrefix: String = ""
) {
    /**
     * Parses every response and serializes every request body, and null fields are left out of the
     * request JSON.
     */
    private val apiJson = Any2AnyApiJson()

    /**
     * Lists customers. This is the only method that logs a 401 at debug, and only when debug is
     * enabled; every other failing status is logged at info.
     */
    fun getCustomers(): List<CustomerDto> {
        return runBlocking {
            val url = "$baseUrl/api/v1/customers"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }

            // Only exceptions thrown while sending the request are wrapped. An error status
            // arrives as a normal response and is handled below.
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            // Only 200 counts as success here. Any other code, including other 2xx codes, ends in
            // HttpStatusCodeException after the optional body log.
            if (response.status.value != 200) {
                if (response.status.value == 401) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                    }
                } else {
                    logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                }
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            // Parse errors are logged with the full response text and rethrown without wrapping,
            // so callers see the mapper's own exception rather than Any2AnyApiInvocationException.
            try {
                apiJson.toCustomerDtoList(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Fetches one customer, with id inserted into the path exactly as given.
     */
    fun getCustomer(id: String): CustomerDto {
        return runBlocking {
            val url = "$baseUrl/api/v1/customers/$id"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }

            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toCustomerDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Lists the data formats the API knows. They are parsed as ApiDataFormatDto, the same type
     * that Domain2Any2AnyApiDataModel.toApiDataFormatDto builds from a BinaryFormat.
     */
    fun getDataFormats(): List<ApiDataFormatDto> {
        return runBlocking {
            val url = "$baseUrl/api/v1/data-formats"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }
            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }
            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiDataFormatDtoList(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Serializes the payload before any network work. A JsonMappingException is logged together
     * with the offending object and rethrown, and no request is sent.
     */
    fun createCredentials(o: ApiCredentialJsonPayload): ApiCredentialDto {
        val jsonRequest = try {
            apiJson.toJsonStr(o)
        } catch (e: JsonMappingException) {
            logger.warn("${logPrefix}createCredentials: offending object: $o")
            logger.warn("${logPrefix}createCredentials: Unable to serialize request: $e", e)
            throw e
        }
        // Debug output shows the request JSON with long rawData values shortened.
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}createCredentials: ${filterRawDataPropertyInJson(jsonRequest)}")
        }

        return runBlocking {
            val url = "$baseUrl/api/v1/credentials"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}POST url: $url")
            }
            val response = try {
                client.post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST to $url: $e")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                throw Any2AnyApiInvocationException(e)
            }
            if (response.status.value != 200 && response.status.value != 201) { // 200 or 201 here
                // A failed POST logs both the status and the filtered request JSON at info, and
                // the body too when logBodyForStatus allows it.
                logger.info("${logPrefix}Unable to invoke POST to $url: ${response.status.value}")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            // The created credential comes back as ApiCredentialDto, the type that Any2AnyApiCache
            // stores.
            try {
                apiJson.toApiCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Same flow as createCredentials, sent to the admin-credentials endpoint and parsed as
     * ApiAdminCredentialDto.
     */
    fun createAdminCredentials(o: ApiAdminCredentialJsonPayload): ApiAdminCredentialDto {
        val jsonRequest = try {
            apiJson.toJsonStr(o)
        } catch (e: JsonMappingException) {
            logger.warn("${logPrefix}createAdminCredentials: offending object: $o")
            logger.warn("${logPrefix}createAdminCredentials: Unable to serialize request: $e", e)
            throw e
        }
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}createAdminCredentials: ${filterRawDataPropertyInJson(jsonRequest)}")
        }

        return runBlocking {
            val url = "$baseUrl/api/v1/admin-credentials"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}POST url: $url")
            }
            val response = try {
                client.post {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST to $url: $e")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                throw Any2AnyApiInvocationException(e)
            }
            if (response.status.value != 200 && response.status.value != 201) { // 200 or 201 here
                logger.info("${logPrefix}Unable to invoke POST to $url: ${response.status.value}")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiAdminCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Replaces one credential with a PUT to credentials/{credentialId}, and the URL uses only
     * credentialId. Serialization is not wrapped here, so a mapping failure propagates without the
     * offending-object log. Only 200 is accepted.
     */
    fun updateCredentials(customerId: String, credentialId: String, o: ApiCredentialJsonPayload): ApiCredentialDto {
        val jsonRequest = apiJson.toJsonStr(o)
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}updateCredentials: ${filterRawDataPropertyInJson(jsonRequest)}")
        }

        return runBlocking {
            val url = "$baseUrl/api/v1/credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}PUT url: $url")
            }
            val response = try {
                client.put {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PUT to $url: $e")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                throw Any2AnyApiInvocationException(e)
            }
            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke PUT to $url: ${response.status.value}")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Fetches all credentials in one GET with no paging parameters, and the URL is the same
     * whatever customerId is passed. Any2AnyApiCache.load puts this list into its credential
     * cache.
     */
    fun getCredentials(customerId: String): List<ApiCredentialDto> {
        return runBlocking {
            val url = "$baseUrl/api/v1/credentials"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiCredentialDtoList(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Fetches one credential by id; customerId plays no part in the request.
     */
    fun getCredentials(customerId: String, credentialId: String): ApiCredentialDto {
        return runBlocking {
            val url = "$baseUrl/api/v1/credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Deletes one credential. Only 204 counts as success, the request sets no content type, and on
     * failure neither the request nor the body is logged.
     */
    fun deleteCredentials(customerId: String, credentialId: String) {
        return runBlocking {
            val url = "$baseUrl/api/v1/credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}DELETE url: $url")
            }
            val response = try {
                client.delete(url) {
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke DELETE to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 204) {
                logger.info("${logPrefix}Unable to invoke DELETE to $url: ${response.status.value}")
                throw HttpStatusCodeException(response.status.value)
            }
        }
    }

    /**
     * Admin counterpart of updateCredentials, with the same rules: serialization failures
     * propagate unlogged, the URL uses only credentialId, and only 200 is accepted.
     */
    fun updateAdminCredentials(
        customerId: String,
        credentialId: String,
        o: ApiAdminCredentialJsonPayload
    ): ApiAdminCredentialDto {
        val jsonRequest = apiJson.toJsonStr(o)
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}updateAdminCredentials: ${filterRawDataPropertyInJson(jsonRequest)}")
        }

        return runBlocking {
            val url = "$baseUrl/api/v1/admin-credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}PUT url: $url")
            }
            val response = try {
                client.put {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                    setBody(jsonRequest)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke PUT to $url: $e")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                throw Any2AnyApiInvocationException(e)
            }
            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke PUT to $url: ${response.status.value}")
                logger.info("${logPrefix}request: ${filterRawDataPropertyInJson(jsonRequest)}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiAdminCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Lists all admin credentials in one GET; Any2AnyApiCache.load calls this after loading
     * credentials.
     */
    fun getAdminCredentials(customerId: String): List<ApiAdminCredentialDto> {
        return runBlocking {
            val url = "$baseUrl/api/v1/admin-credentials"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiAdminCredentialDtoList(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Fetches one admin credential by id, accepting only 200.
     */
    fun getAdminCredentials(customerId: String, credentialId: String): ApiAdminCredentialDto {
        return runBlocking {
            val url = "$baseUrl/api/v1/admin-credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            val responseBody = response.bodyAsText()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            try {
                apiJson.toApiAdminCredentialDto(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }

    /**
     * Deletes one admin credential. As in deleteCredentials, only 204 counts as success and the
     * body is never read.
     */
    fun deleteAdminCredentials(customerId: String, credentialId: String) {
        return runBlocking {
            val url = "$baseUrl/api/v1/admin-credentials/$credentialId"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}DELETE url: $url")
            }
            val response = try {
                client.delete(url) {
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke DELETE to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 204) {
                logger.info("${logPrefix}Unable to invoke DELETE to $url: ${response.status.value}")
                throw HttpStatusCodeException(response.status.value)
            }
        }
    }

    /**
     * Fetches one page of events. The defaults, offset 0 and limit 20, match the starting offset
     * and fixed limit of Any2AnyPollEvtsIterator. For example, offset 40 with limit 20 requests
     * events?offset=40&limit=20.
     */
    fun getEvents(customerId: String, offset: Int = 0, limit: Int = 20): List<ApiEventDto> {
        return runBlocking {
            val url = "$baseUrl/api/v1/events?offset=$offset&limit=$limit"
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}GET url: $url")
            }
            val response = try {
                client.get {
                    url(url)
                    contentType(ContentType.Application.Json)
                    header(API_KEY, apiKey)
                }
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke GET to $url: $e")
                throw Any2AnyApiInvocationException(e)
            }

            if (response.status.value != 200) {
                logger.info("${logPrefix}Unable to invoke GET to $url: ${response.status.value}")
                if (logBodyForStatus(response.status.value)) {
                    val body = response.bodyAsText()
                    logger.warn("${logPrefix}body: $body")
                }
                throw HttpStatusCodeException(response.status.value)
            }

            // Unlike the other methods, a failure while reading the body is logged at error
            // together with the status and all headers. It is then treated as an empty body
            // instead of being thrown.
            val responseBody = try {
                response.bodyAsText()
            } catch (e: Exception) {
                logger.error("${logPrefix}Status: ${response.status}, headers: ${response.headers.entries().joinToString()}")
                logger.error("${logPrefix}Unable to read response body: $e", e)
                ""
            }

            // An empty body, whether from the server or from the read failure just above, yields
            // an empty list rather than a parse error.
            if (responseBody.isEmpty()) {
                return@runBlocking emptyList()
            }

            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}responseBody: $responseBody")
            }

            // Any non-empty text must parse as a list of events, or the mapper's exception is
            // rethrown after logging.
            try {
                apiJson.toApiEventDtoList(responseBody)
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to parse response: $e")
                logger.info("${logPrefix}offending JSON: $responseBody")
                throw e
            }
        }
    }
}
