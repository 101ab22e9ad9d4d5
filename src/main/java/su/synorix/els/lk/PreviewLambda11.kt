package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.DashboardPromisedPaymentEligibility

internal object PreviewLambda11 {
    /**
     * Debt is 260.0 in both the eligibility and the dialog argument, keeping the amounts
     * consistent.
     */
    val preview: @Composable () -> Unit = {
        PromisedPaymentDialog(eligibility = DashboardPromisedPaymentEligibility(eligible = true, reason = "", debtRub = 260.0), debtRub = 260.0, false, "Доверительный платёж готов к подключению.", forceRefresh = true, onDismiss = {}, onConfirm = {})
    }
}
