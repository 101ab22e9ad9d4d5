/*
 * A single shared callback that does nothing and returns Unit.
 */
package su.synorix.els.lk

internal object ExpensesScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
