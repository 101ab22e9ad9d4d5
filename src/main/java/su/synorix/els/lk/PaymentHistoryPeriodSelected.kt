/*
 * Stores the chosen HistoryPeriod's name in string state rather than the period itself.
 */
package su.synorix.els.lk

internal class PaymentHistoryPeriodSelected(
    private val periodName: androidx.compose.runtime.MutableState<String>
) : (HistoryPeriod) -> Unit {
    override fun invoke(period: HistoryPeriod) {
        periodName.value = period.name
    }
}
