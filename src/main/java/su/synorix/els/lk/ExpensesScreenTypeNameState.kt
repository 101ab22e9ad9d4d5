/*
 * Each call of this factory returns a new, independent Compose string state that starts as "All".
 */
package su.synorix.els.lk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ExpensesScreenTypeNameState: () -> MutableState<String> = { mutableStateOf("All") }
