/*
 * Holds a lambda that creates a new mutable string state, starting empty, on each call.
 */
package su.synorix.els.lk

import androidx.compose.runtime.mutableStateOf

internal val PaymentsScreenAccountState = 
    {
        mutableStateOf("")
    }
