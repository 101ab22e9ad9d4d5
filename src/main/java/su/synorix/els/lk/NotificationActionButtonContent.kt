/*
 * Renders the body of a load-more button inside a Row. It shows a small white spinner while the
 * shared loading flag is true, and a bold text label otherwise.
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

@Composable
fun RowScope.loadMoreLabel(
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Reading value here subscribes this composable, so changing the flag recomposes it and swaps
    // spinner and label.
    if (isLoadingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Показать ещё", fontWeight = FontWeight.Bold)
    }
}
