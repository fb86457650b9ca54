package z9.drivers.apisync

/**
 * Where a driver is in the remote side's event stream; the engine polls again at once while it
 * has more.
 */
interface ApiSyncPollEvtsIterator {
    /**
     * True makes the engine call pollEvts again at once, without the round pause.
     */
    fun hasMore(): Boolean
}
