/*
 * Each call creates a new mutable string state starting as "SixMonths".
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PeriodNameState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("SixMonths")
}
