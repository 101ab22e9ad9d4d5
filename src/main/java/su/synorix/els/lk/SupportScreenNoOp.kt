/*
 * Provides a file-private, stateless callback that takes no arguments and does nothing.
 */
package su.synorix.els.lk

private object SupportScreenNoOp : () -> Unit {
    /**
     * Returns Unit immediately, with no side effects.
     */
    override fun invoke() = Unit
}
