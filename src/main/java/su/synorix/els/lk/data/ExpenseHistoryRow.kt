/*
 * Holds one expense history entry as an immutable value that is compared field by field.
 */
package su.synorix.els.lk.data

data class ExpenseHistoryRow(
    val id: Int,
    val source: String = "",
    val rowKey: String,
    val date: String?,
    val amount: Double,
    val amountWithoutTax: Double,
    val serviceId: Int,
    val serviceName: String,
    val type: String,
    val typeLabel: String,
    val tariffName: String,
    val slinkId: Int,
)
