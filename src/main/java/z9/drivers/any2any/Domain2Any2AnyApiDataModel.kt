package z9.drivers.any2any

/**
 * Nullable type but non-null value, so callers must still handle null if it is reassigned
 * elsewhere.
 */
val DEFAULT_FACILITY_CODE: Int? = 0
