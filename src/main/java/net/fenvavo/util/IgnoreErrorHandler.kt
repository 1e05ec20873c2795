/*
 * Discards any Throwable passed to it, so it fits wherever a (Throwable) -> Unit callback is
 * expected.
 */
package net.fenvavo.util

internal object IgnoreErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        ignoreError(throwable)
    }

    fun ignoreError(throwable: Throwable) {
        // failures are deliberately ignored
    }
}
