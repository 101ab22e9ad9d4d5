/*
 * Fills a login button's row with content chosen by isSubmitting: a white 18dp spinner and
 * "Входим" ("Signing in") while a submit is in flight, otherwise an account icon and "Войти"
 * ("Sign in").
 */
package su.synorix.els.lk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginButtonContent(isSubmitting: Boolean) {
    // Both branches put an 18dp leading element before the label, followed by a spacer that is
    // 10dp after the spinner and 8dp after the icon.
    if (isSubmitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text("Входим", fontWeight = FontWeight.SemiBold)
    } else {
        Icon(Icons.Filled.AccountCircle, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Войти", fontWeight = FontWeight.SemiBold)
    }
}
