package su.synorix.els.lk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Legacy login screen: login and password fields, an optional message and the submit button.
@Composable
fun LoginScreenLegacy(
    login: String,
    password: String,
    isSubmitting: Boolean,
    message: String?,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    val buttonGreen = Color(0xFF66B821)
    val buttonShape = RoundedCornerShape(8.dp)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 48.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AuthLogo()

            Spacer(modifier = Modifier.height(30.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 42.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // widthIn comes before fillMaxWidth so fields fill narrow screens but stop at
                // 360dp on wide ones. Swapping the order would lose that cap. The error text
                // reuses this modifier so it lines up with the fields.
                val fieldModifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()

                OutlinedTextField(
                    value = login,
                    onValueChange = onLoginChange,
                    modifier = fieldModifier,
                    label = { Text("Логин") },
                    leadingIcon = { Text("👤") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text
                    )
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = fieldModifier,
                    label = { Text("Пароль") },
                    leadingIcon = { Text("🔒") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    )
                )

                // A null, empty or whitespace-only message shows nothing. That way no empty row
                // takes up a 14dp spacedBy slot.
                if (!message.isNullOrBlank()) {
                    Text(
                        text = message,
                        modifier = fieldModifier,
                        color = MaterialTheme.colors.error,
                        style = MaterialTheme.typography.body2
                    )
                }

                // spacedBy also applies around this spacer, so the gap above the button is 14 + 4
                // + 14 = 32dp instead of 14dp.
                Spacer(modifier = Modifier.height(4.dp))

                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .height(42.dp)
                        .widthIn(min = 150.dp),
                    enabled = !isSubmitting,
                    shape = buttonShape,
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = buttonGreen,
                        contentColor = Color.White,
                        disabledBackgroundColor = buttonGreen.copy(alpha = 0.55f),
                        disabledContentColor = Color.White.copy(alpha = 0.86f)
                    ),
                    elevation = ButtonDefaults.elevation(
                        defaultElevation = 2.dp,
                        pressedElevation = 3.dp,
                        disabledElevation = 0.dp
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // The 18dp spinner replaces the label. The 150dp minimum width and fixed 42dp
                    // height keep the button from shrinking when the text goes away.
                    if (isSubmitting) {
                        androidx.compose.material.CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "Войти",
                            color = Color.White,
                            style = MaterialTheme.typography.button
                        )
                    }
                }
            }
        }
    }
}
