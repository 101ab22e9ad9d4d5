/*
 * Turns a DashboardPhone into display text by returning its value unchanged.
 */
package su.synorix.els.lk

import su.synorix.els.lk.data.DashboardPhone

internal object PhonesTextTransform : (DashboardPhone) -> CharSequence {
    override fun invoke(phone: DashboardPhone): CharSequence = phone.value
}
