package z9.drivers.apisync

/**
 * The selective delete iterator of a driver that deletes remote objects one by one only.
 */
class UnusedApiSyncSelectiveDeleteIterator
