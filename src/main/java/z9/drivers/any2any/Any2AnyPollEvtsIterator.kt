/*
 * Paging state for polling API events: a fixed page size of 20, the offset of the next page to
 * request, and a hasMore flag that callers set.
 */
package z9.drivers.any2any

import z9.drivers.apisync.ApiSyncPollEvtsIterator

class Any2AnyPollEvtsIterator : ApiSyncPollEvtsIterator {

    val limit = 20

    var offset = 0 //next offset

    private var hasMore: Boolean = true

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    override fun hasMore(): Boolean {
        return hasMore
    }

    override fun toString(): String {
        return "Any2AnyPollEvtsIterator(limit=$limit, offset=$offset hasMore=$hasMore)"
    }

}
