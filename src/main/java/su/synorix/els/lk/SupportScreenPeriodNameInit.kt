package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Starts at "SixMonths", held as a name string, not a HistoryPeriod.
 */
private object SupportScreenPeriodNameInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf<String>("SixMonths")
    }
}
