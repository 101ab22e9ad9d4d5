package su.synorix.els.lk

internal object PreviewLambda3_1 {
    /**
     * Always returns false at once, without doing any work.
     */
    suspend fun onRefresh(): Boolean {
        return false
    }
}
