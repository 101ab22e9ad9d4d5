/*
 * Wraps completeLocalUnlock as a plain no-argument callback, so UI code can call it without
 * knowing what it needs. The token store, coroutine scope, API client and the Compose states it
 * works on are captured once at construction. Each call passes that same set through, so whatever
 * completeLocalUnlock changes lands in the states the rest of the screen shares.
 */
package su.synorix.els.lk

import kotlinx.coroutines.CoroutineScope
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.MobileTokenStore

internal class CabinetRootLocalUnlockAction(
    private val mobileTokenStore: MobileTokenStore,
    private val scope: CoroutineScope,
    private val needsMobileRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    private val unlockPinState: androidx.compose.runtime.MutableState<String>,
    private val isUnlockedState: androidx.compose.runtime.MutableState<Boolean>,
    private val localAuthMessageState: androidx.compose.runtime.MutableState<String?>,
    private val baseUrlState: androidx.compose.runtime.MutableState<String>,
    private val userState: androidx.compose.runtime.MutableState<CabinetUser?>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val isSubmittingState: androidx.compose.runtime.MutableState<Boolean>,
    private val apiClient: CabinetApiClient,
    private val isPinSetupPendingState: androidx.compose.runtime.MutableState<Boolean>,
    private val showNetworkDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * The captured objects are passed through unchanged, so repeated calls act on the same state
     * holders each time.
     */
    override fun invoke() {
        completeLocalUnlock(
            mobileTokenStore = mobileTokenStore,
            scope = scope,
            needsMobileRefreshState = needsMobileRefreshState,
            unlockPinState = unlockPinState,
            isUnlockedState = isUnlockedState,
            localAuthMessageState = localAuthMessageState,
            baseUrlState = baseUrlState,
            userState = userState,
            messageState = messageState,
            isSubmittingState = isSubmittingState,
            apiClient = apiClient,
            isPinSetupPendingState = isPinSetupPendingState,
            showNetworkDialogState = showNetworkDialogState,
        )
    }
}
