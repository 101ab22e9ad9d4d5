/*
 * One payment record: amount, method name and comment, where only the date may be null.
 */
package su.synorix.els.lk.data

data class DashboardPayment(
    val amount: Double,
    val date: String?,
    val methodName: String,
    val comment: String
)
