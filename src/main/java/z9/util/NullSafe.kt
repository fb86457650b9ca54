/*
 * Null-tolerant checks: isNullOrBlank is true for null or whitespace-only text, and equals is true
 * for two nulls.
 */
package z9.util

object NullSafe {
    fun isNullOrBlank(s: String?): Boolean = s == null || s.isBlank()

    fun equals(a: Any?, b: Any?): Boolean = a == b
}
