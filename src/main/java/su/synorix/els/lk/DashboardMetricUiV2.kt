/*
 * Metric fields plus an optional action label that defaults to null.
 */
package su.synorix.els.lk

import androidx.compose.ui.graphics.Color

data class DashboardMetricUiV2(
    val label: String,
    val value: String,
    val note: String,
    val color: Color,
    val actionLabel: String? = null
)
