/*
 * Bundles one contract's identity, addresses, phones, balance, credit and internet details into
 * one value; connectDate is its only nullable field.
 */
package su.synorix.els.lk.data

data class DashboardContract(
    val userId: Int,
    val accountId: Int,
    val contractNumber: String,
    val login: String,
    val displayName: String,
    val clientType: String,
    val actualAddress: String,
    val legalAddress: String,
    val phones: List<DashboardPhone>,
    val email: String,
    val connectDate: String?,
    val balance: Double,
    val credit: Double,
    val internet: DashboardInternet,
)
