/*
 * Each call of this factory returns a new, independent Compose string state that starts as
 * "TwoMonths".
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ExpensesScreenPeriodNameState: () -> MutableState<String> = { mutableStateOf("TwoMonths") }
