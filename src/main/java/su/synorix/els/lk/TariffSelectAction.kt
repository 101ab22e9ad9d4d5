/*
 * Click handler that opens the tariff dialog by writing its tariff into the shared dialog state.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.DashboardTariff

internal class TariffSelectAction(
    private val tariff: DashboardTariff,
    private val tariffDialog: MutableState<DashboardTariff?>,
) : () -> Unit {
    override fun invoke() {
        tariffDialog.value = tariff
    }
}
