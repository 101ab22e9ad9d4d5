/*
 * Corner rounding for Material components: small parts get 6 dp, while medium and large both get 8
 * dp.
 */
package su.synorix.els.lk.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Shapes
import androidx.compose.ui.unit.dp

val ZtShapes = Shapes(
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
)
