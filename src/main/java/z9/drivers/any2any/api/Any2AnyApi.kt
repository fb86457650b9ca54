package z9.drivers.any2any.api

import kotlin.text.Regex
import kotlin.text.RegexOption
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Any2AnyApi::class.java, "z9.drivers.any2any", "Any2AnyApi")

const val API_KEY = "X-Api-Key"

/**
 * Decides whether a response body is worth logging; 2xx, 401 and 404 are skipped, everything else
 * is logged, including 500.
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
    // Matches only quoted string values without embedded quotes; case is ignored for the key, and
    // the replacement always writes lowercase "rawData".
    val pattern = Regex("\"rawData\":\"([^\"]+)\"",RegexOption.IGNORE_CASE)
    return json.replace(pattern) { matchResult ->
        val rawData: String = matchResult.groupValues[1]
        // Values of 200 or more chars become a placeholder, so 250 chars gives "<filtered 250
        // chars>"; shorter ones are kept unchanged.
        if (rawData.length >= 200) {
            "\"rawData\":\"<filtered ${rawData.length} chars>\""
        } else {
            matchResult.value
        }
    }
}
