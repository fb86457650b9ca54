/*
 * Any2AnyApi wraps any exception thrown while sending an HTTP request in this type.
 */
package z9.drivers.any2any.api

class Any2AnyApiInvocationException : Exception {

    constructor(cause: Throwable): super(cause)

    constructor(message: String, cause: Throwable): super(message, cause)

}
