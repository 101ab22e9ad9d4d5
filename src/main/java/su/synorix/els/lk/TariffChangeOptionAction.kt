/*
 * Click handler for one tariff option. It marks the option as selected and writes a confirmation
 * prompt that names the old and new tariffs. The prompt is flagged as non-success so it is not
 * styled as a result.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import su.synorix.els.lk.data.DashboardTariff
import su.synorix.els.lk.data.TariffChangeCurrent
import su.synorix.els.lk.data.TariffChangeOption

internal class TariffChangeOptionAction(
    private val option: TariffChangeOption,
    private val current: TariffChangeCurrent?,
    private val tariff: DashboardTariff,
    private val selected: MutableState<TariffChangeOption?>,
    private val message: MutableState<String>,
    private val messageIsSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = option
        // The name from current is used when present; the dashboard tariff's name is used only
        // when current is null.
        message.value =
            "Вы переходите с «" +
            (current?.name ?: tariff.name) +
            "» на «" +
            option.name +
            "». После подтверждения заявка будет отправлена в биллинг."
        messageIsSuccess.value = false
    }
}
