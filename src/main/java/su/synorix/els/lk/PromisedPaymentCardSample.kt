/*
 * Holds a composable lambda that draws PromisedPaymentCard with fixed sample eligibility, enabled
 * and idle, and a click handler that does nothing.
 */
package su.synorix.els.lk

import androidx.compose.runtime.Composable
import su.synorix.els.lk.data.DashboardPromisedPaymentEligibility

/**
 * Being internal, this sample is visible only inside its own module.
 */
internal object PromisedPaymentCardSample {
    /**
     * An eligible 260.0 promised payment, enabled and not busy.
     */
    val preview: @Composable () -> Unit = {
        PromisedPaymentCard(eligibility = DashboardPromisedPaymentEligibility(eligible = true, reason = "", amount = 260.0), enabled = true, isBusy = false, onClick = {})
    }
}
