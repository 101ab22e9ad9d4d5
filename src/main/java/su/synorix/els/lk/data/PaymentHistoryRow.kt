/*
 * Holds one payment record as an immutable value, where only date, actualDate and burnTime may be
 * null.
 */
package su.synorix.els.lk.data

data class PaymentHistoryRow(
    val id: Int,
    val amount: Double,
    val date: String?,
    val actualDate: String?,
    val externalNumber: String,
    val methodId: Int,
    val methodName: String,
    val comment: String,
    val isCanceled: Boolean,
    val status: String,
    val statusLabel: String,
    val burnTime: String?
)
