/*
 * Sets the method filter directly, with no draft stage or trimming, unlike the search and amount
 * filters.
 */
package su.synorix.els.lk

internal class PaymentHistoryMethodFilterChanged(
    private val methodFilter: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        methodFilter.value = value
    }
}
