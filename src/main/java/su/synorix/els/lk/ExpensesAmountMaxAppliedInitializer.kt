/*
 * Creates a new Compose mutable state holding an empty string on each invocation.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ExpensesAmountMaxAppliedInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
