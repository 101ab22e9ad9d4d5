/*
 * Each call of this factory returns a new, independent Compose string state that starts empty.
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ExpensesScreenSearchAppliedState: () -> MutableState<String> = { mutableStateOf("") }
