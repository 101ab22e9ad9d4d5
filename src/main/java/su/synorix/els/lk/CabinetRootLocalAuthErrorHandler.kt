/*
 * Stores each reported local-auth error message in the shared Compose state, replacing any earlier
 * message.
 */
package su.synorix.els.lk

internal class CabinetRootLocalAuthErrorHandler(
    private val localAuthMessageState: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        localAuthMessageState.value = message
    }
}
