package z9.webserver

/**
 * An HTTP exchange that ended with a status the caller does not accept.
 */
class HttpStatusCodeException(val status: Int) : Exception("HTTP status $status")
