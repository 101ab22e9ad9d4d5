/*
 * Text-field callback that stores the maximum amount draft after passing it through
 * normalizePaymentAmount.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class AmountMaxDraftChanged(
    private val amountMaxDraftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        amountMaxDraftState.value = normalizePaymentAmount(it)
    }
}
