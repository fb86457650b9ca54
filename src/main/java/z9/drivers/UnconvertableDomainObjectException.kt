package z9.drivers

/**
 * A domain object that a driver should sync but cannot express for the remote side, such as a
 * card number that does not fit its format.
 */
class UnconvertableDomainObjectException(message: String) : Exception(message)
