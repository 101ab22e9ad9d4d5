package su.synorix.els.lk

internal object NotificationsSampleUnreadCount {
    /**
     * Ignores its Int argument; NotificationsSampleOpenSection takes a CabinetSection instead.
     */
    fun onGoToSection(it: Int) {
    }
}
