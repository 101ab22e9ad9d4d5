/*
 * Empty handler: going back to sign-in has no effect here.
 */
package su.synorix.els.lk

internal object UnlockSampleUsePassword {
    fun onBackToSignIn() {
    }
}
