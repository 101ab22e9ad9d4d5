package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenPeriodSelected(
    private val periodName: MutableState<String>,
) : (HistoryPeriod) -> Unit {
    override fun invoke(it: HistoryPeriod) {
        // Stores the enum name, so the state holds a String rather than the value.
        periodName.value = it.name
    }
}
