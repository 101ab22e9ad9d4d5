/*
 * Holds one dashboard metric's label, value, note and display color.
 */
package su.synorix.els.lk

import androidx.compose.ui.graphics.Color

data class DashboardMetricUi(
    val label: String,
    val value: String,
    val note: String,
    val color: Color
)
