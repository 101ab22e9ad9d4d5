/*
 * Maps an API update-mode string, trimmed and case-insensitive, to Required or Optional; any other
 * text gives None.
 */
package su.synorix.els.lk.data

enum class AppUpdateMode {
    None,
    Optional,
    Required;

    companion object {
        fun fromApi(value: String): AppUpdateMode =
            when (value.trim().lowercase()) {
                "required" -> Required
                "optional" -> Optional
                else -> None
            }
    }
}
