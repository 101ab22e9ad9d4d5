/*
 * Text-field callback that stores the minimum amount draft after passing it through
 * normalizePaymentAmount.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState

internal class AmountMinDraftChanged(
    private val amountMinDraftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        amountMinDraftState.value = normalizePaymentAmount(it)
    }
}
