package su.synorix.els.lk

internal object PreviewLambda2_1 {
    /**
     * Empty handler: a manual outage report has no effect here.
     */
    fun onManualOutage() {
    }
}
