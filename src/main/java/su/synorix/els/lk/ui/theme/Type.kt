package su.synorix.els.lk.ui.theme

import androidx.compose.material.Typography

/**
 * The Material defaults; the screens set their own sizes and weights where they differ.
 */
val ZtTypography = Typography()
