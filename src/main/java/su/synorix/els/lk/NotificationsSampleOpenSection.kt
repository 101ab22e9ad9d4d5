/*
 * Empty handler: the given CabinetSection is ignored, so nothing opens.
 */
package su.synorix.els.lk

internal object NotificationsSampleOpenSection {
    fun onGoToSection(it: CabinetSection) {
    }
}
