/*
 * Opens the notice's primaryUrl with a view intent and then dismisses the notice; as a no-argument
 * function it can be passed straight in as a click callback.
 */
package su.synorix.els.lk

import android.content.Context
import android.content.Intent
import android.net.Uri
import su.synorix.els.lk.data.DashboardAccountNotice

internal class AccountNoticeOpenAction(
    private val context: Context,
    private val notice: DashboardAccountNotice,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.primaryUrl)))
        }
        // This still runs when starting the activity throws, because runCatching swallows the
        // exception.
        onDismiss()
    }
}
