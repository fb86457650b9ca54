package z9.tools

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import z9.webserver.HttpStatusCodeException

object Z9HealthCheck {
    /**
     * GETs the url: a 2xx status or acceptedStatus passes, any other status throws
     * HttpStatusCodeException, and a failure to connect throws what the client threw.
     */
    fun healthCheck(client: HttpClient, url: String, acceptedStatus: Int) {
        // Blocks the calling thread until the response arrives.
        val status = runBlocking { client.get(url).status.value }
        // E.g. with acceptedStatus 401, 401 and 204 pass and 404 throws.
        if (status !in 200..299 && status != acceptedStatus) throw HttpStatusCodeException(status)
    }
}
