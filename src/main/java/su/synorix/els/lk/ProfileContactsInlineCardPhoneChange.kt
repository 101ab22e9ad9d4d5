/*
 * Wraps a phone callback so each typed value passes through profilePhoneLocalDigits first.
 */
package su.synorix.els.lk

internal class ProfileContactsInlineCardPhoneChange(
    private val onPhoneChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onPhoneChange(profilePhoneLocalDigits(it))
    }
}
