package su.synorix.els.lk

/**
 * File-private callback that ignores every call; one shared instance serves.
 */
private object CabinetRootNoOp : () -> Unit {
    override fun invoke() {}
}
