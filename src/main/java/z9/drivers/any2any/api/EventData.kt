package z9.drivers.any2any.api

/**
 * Base type for event payloads.
 */
open class EventData
