package z9.config

/**
 * Settings of the Any2Any Loop driver; each one may be left out.
 */
class Any2AnyDriverConfig {
    /**
     * Null means the key was absent from the JSON file.
     */
    var apiUrl: String? = null
    var apiKey: String? = null
    var customerId: String? = null
    var numExecutorThreads: Int? = null
}
