package su.synorix.els.lk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import su.synorix.els.lk.ui.theme.ZtBackground

// The exit confirmation dialog and the session loading screen.
@Composable
fun ExitAppDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
  // Tapping outside the dialog or pressing back calls onDismiss, just like the cancel button; only
  // the exit button calls onConfirm.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onConfirm) { Text("Выйти") } },
    dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    title = { Text("Выход из приложения") },
    text = { Text("Вы уверены, что хотите выйти?") },
    shape = RoundedCornerShape(8.dp),
    backgroundColor = Color.White,
  )
}

@Composable
fun SessionLoadingScreen() {
  // The empty Box draws nothing, so the whole screen shows only the ZtBackground colour.
  Surface(Modifier.fillMaxSize(), color = ZtBackground) { Box(Modifier.fillMaxSize()) }
}
