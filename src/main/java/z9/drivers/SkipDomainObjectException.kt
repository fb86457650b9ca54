package z9.drivers

/**
 * A domain object that a driver does not sync, such as one of another technology; it is recorded
 * as synced without any call to the remote side.
 */
class SkipDomainObjectException(message: String) : Exception(message)
