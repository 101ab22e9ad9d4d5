package su.synorix.els.lk

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import su.synorix.els.lk.data.ApiResult
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.MobileTokenStore

// Refreshes the stored mobile session for the current server. Returns true when the
// session was refreshed or the network is unavailable; otherwise falls back to password login.
private suspend fun refreshServerSession(
    store: MobileTokenStore,
    client: CabinetApiClient,
    currentBaseUrl: MutableState<String>,
    currentUser: MutableState<CabinetUser?>,
    email: MutableState<String>,
    rememberDevice: MutableState<Boolean>,
    emailCode: MutableState<String>,
    recoveryToken: MutableState<String>,
    password: MutableState<String>,
    codeSent: MutableState<Boolean>,
    transecuritySupported: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    requiresLogin: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
): Boolean {
    // Without a stored session for this server there is nothing to refresh, so the password flow
    // is shown and the caller gets false.
    val stored = store.session(currentBaseUrl.value) ?: run {
        requirePasswordLogin(
            client = client,
            store = store,
            currentUser = currentUser,
            email = email,
            rememberDevice = rememberDevice,
            emailCode = emailCode,
            recoveryToken = recoveryToken,
            password = password,
            codeSent = codeSent,
            transecuritySupported = transecuritySupported,
            busy = busy,
            error = error,
            notice = notice,
            requiresLogin = requiresLogin,
        )
        return false
    }
    // The refresh goes to the server recorded with the session, not to the edited current URL, and
    // the success branch copies that server back into currentBaseUrl.
    return when (val result = client.refreshMobileSession(stored.baseUrl, stored.deviceId, stored.refreshToken)) {
        is ApiResult.Success -> {
            // The response may omit the user. The stored user is then kept and re-saved.
            val user = result.value.user ?: stored.user
            store.saveUser(stored.baseUrl, user)
            currentUser.value = user
            currentBaseUrl.value = stored.baseUrl
            busy.value = false
            error.value = null
            notice.value = null
            true
        }
        is ApiResult.Failure -> {
            // A network error keeps the stored session and the current user, and returns true so
            // the caller stays signed in. Only the offline flag is raised; busy is left as it was.
            if (result.isNetworkError()) {
                networkUnavailable.value = true
                error.value = null
                notice.value = null
                true
            } else {
                // Any other failure is treated as a rejected session, and the server message is
                // shown on the password screen.
                requirePasswordLogin(
                    client = client,
                    store = store,
                    currentUser = currentUser,
                    email = email,
                    rememberDevice = rememberDevice,
                    emailCode = emailCode,
                    recoveryToken = recoveryToken,
                    password = password,
                    codeSent = codeSent,
                    transecuritySupported = transecuritySupported,
                    busy = busy,
                    error = error,
                    notice = notice,
                    requiresLogin = requiresLogin,
                    message = result.message,
                )
                false
            }
        }
    }
}

@Composable
fun NetworkUnavailableDialog(onDismiss: () -> Unit) {
    // All content, including the title and text, is placed in the buttons slot, so the dialog's
    // own title and text slots stay empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        buttons = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NetworkUnavailableIllustration()
                Spacer(modifier = Modifier.height(22.dp))
                Text(
                    "Неполадки с интернетом",
                    color = pinInk,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 30.sp,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    "Проверьте подключение к мобильной сети или Wi-Fi и попробуйте ещё раз.\nКод ошибки: 20-02",
                    modifier = Modifier.fillMaxWidth(),
                    color = pinMutedInk,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 24.sp,
                )
                Spacer(modifier = Modifier.height(28.dp))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = pinGreen),
                ) {
                    Text("Понятно", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        shape = RoundedCornerShape(28.dp),
        backgroundColor = Color.White,
    )
}

@Composable
fun NetworkUnavailableIllustration(modifier: Modifier = Modifier) {
    // Every coordinate below is a fraction of the canvas size, so the drawing scales with the size
    // set here.
    Canvas(modifier = modifier.size(132.dp)) {
        val green = Color(0xFF82A66B)
        val red = Color(0xFFF25B43)
        val w = size.width
        val h = size.height

        drawRoundRect(
            color = green,
            topLeft = Offset(w * 0.07f, h * 0.25f),
            size = Size(w * 0.86f, h * 0.58f),
            cornerRadius = CornerRadius(w * 0.24f, w * 0.24f),
        )
        drawCircle(color = green, radius = w * 0.30f, center = Offset(w * 0.39f, h * 0.13f))
        drawCircle(color = green, radius = w * 0.22f, center = Offset(w * 0.27f, h * 0.27f))
        drawCircle(color = green, radius = w * 0.27f, center = Offset(w * 0.59f, h * 0.21f))
        drawCircle(color = green, radius = w * 0.19f, center = Offset(w * 0.82f, h * 0.33f))
        drawCircle(color = green, radius = w * 0.27f, center = Offset(w * 0.14f, h * 0.48f))

        // These are the centres of five red bars. Each bar is shifted left by half its width so it
        // is centred on its x.
        listOf(w * 0.22f, w * 0.36f, w * 0.50f, w * 0.64f, w * 0.78f).forEachIndexed { index, x ->
            val width = w * if (index == 2) 0.115f else 0.105f
            val height = h * if (index == 2) 0.46f else 0.36f
            // A corner radius of half the width gives each bar fully rounded ends.
            drawRoundRect(
                color = red,
                topLeft = Offset(x - width / 2f, h * 0.25f),
                size = Size(width, height),
                cornerRadius = CornerRadius(width / 2f, width / 2f),
            )
        }
        // The height here is taken from w, which equals h while the canvas is square.
        drawRoundRect(
            color = red,
            topLeft = Offset(w * 0.10f, h * 0.62f),
            size = Size(w * 0.80f, w * 0.13f),
            cornerRadius = CornerRadius(w * 0.07f, w * 0.07f),
        )
    }
}
