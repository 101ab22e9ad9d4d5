package su.synorix.els.lk

import androidx.compose.runtime.MutableState

private class SupportScreenStatusSelected(
    private val statusName: MutableState<String>,
) : (SupportStatusFilter) -> Unit {
    override fun invoke(it: SupportStatusFilter) {
        // Stores the enum name, so the state holds a String rather than the value.
        statusName.value = it.name
    }
}
