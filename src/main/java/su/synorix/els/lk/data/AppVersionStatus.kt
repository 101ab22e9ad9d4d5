/*
 * Holds a version check result and derives whether an update prompt shows and whether it blocks.
 */
package su.synorix.els.lk.data

data class AppVersionStatus(
    val currentVersionCode: Int,
    val currentVersionName: String,
    val minVersionCode: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateRequired: Boolean,
    val updateAvailable: Boolean,
    val mode: AppUpdateMode,
    val title: String,
    val message: String,
    val storeUrl: String,
    val playUpdateType: String,
) {
    /**
     * Any mode other than None, or either update flag, makes it show.
     */
    val shouldShow: Boolean
        get() = mode != AppUpdateMode.None || updateRequired || updateAvailable

    /**
     * Blocks on Required mode or updateRequired, never on updateAvailable alone.
     */
    val isBlocking: Boolean
        get() = mode == AppUpdateMode.Required || updateRequired
}
