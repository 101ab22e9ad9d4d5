package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless login form: the caller holds the field values and the message and reacts to the
 * callbacks. While isSubmitting is true, both fields, the submit button and the recovery link are
 * disabled, so nothing can be edited or sent twice.
 */
@Composable
fun LoginScreen(
    login: String,
    password: String,
    isSubmitting: Boolean,
    message: String?,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordRecoveryClick: () -> Unit,
    onSubmit: () -> Unit
) {
    val fieldShape = RoundedCornerShape(8.dp)
    // widthIn comes before fillMaxWidth, so each element fills the row but stops at 360dp. The
    // header, both fields and the error text share this modifier, which keeps their edges aligned.
    val fieldWidth = Modifier
        .widthIn(max = 360.dp)
        .fillMaxWidth()
    // Both fields share these colors. The disabled entries are dimmed versions of the normal ones
    // and only show while isSubmitting is true.
    val loginFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = PinInk,
        backgroundColor = PinPanel,
        cursorColor = PinGreen,
        focusedBorderColor = PinGreen,
        unfocusedBorderColor = PinBorder,
        disabledBorderColor = PinBorder.copy(alpha = 0.58f),
        leadingIconColor = PinMutedInk,
        disabledLeadingIconColor = PinMutedInk.copy(alpha = 0.48f),
        focusedLabelColor = PinGreen,
        unfocusedLabelColor = PinMutedInk,
        disabledLabelColor = PinMutedInk.copy(alpha = 0.54f)
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = pinBackgroundBrush()),
        contentAlignment = Alignment.TopStart
    ) {
        // It is drawn first inside the Box, so it sits behind the column that follows.
        PinWebBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(PinPanel)
                    .border(1.dp, PinBorder, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_zelenaya_app),
                    contentDescription = "Пример Связь",
                    modifier = Modifier.size(54.dp)
                )
            }

            Spacer(Modifier.height(22.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .clip(fieldShape)
                    .background(PinPanel)
                    .border(1.dp, PinBorder, fieldShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = fieldWidth,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        text = "ЛИЧНЫЙ КАБИНЕТ АБОНЕНТА",
                        color = PinGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp
                    )
                    Text(
                        text = "ПС Пример",
                        color = PinInk,
                        style = MaterialTheme.typography.h5,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Вход",
                        color = PinMutedInk,
                        style = MaterialTheme.typography.body2
                    )
                }

                OutlinedTextField(
                    value = login,
                    onValueChange = onLoginChange,
                    modifier = fieldWidth,
                    label = { Text("Логин") },
                    leadingIcon = {
                        Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null)
                    },
                    enabled = !isSubmitting,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    colors = loginFieldColors
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = fieldWidth,
                    label = { Text("Пароль") },
                    leadingIcon = {
                        Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
                    },
                    enabled = !isSubmitting,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = loginFieldColors
                )

                // A null or blank message adds no child at all. An empty Text would still receive
                // the 14dp spacing and leave a gap. The check also smart-casts message to non-null
                // below.
                if (!message.isNullOrBlank()) {
                    Text(
                        text = message,
                        modifier = fieldWidth,
                        color = MaterialTheme.colors.error,
                        style = MaterialTheme.typography.body2
                    )
                }

                // The card's spacedBy(14.dp) puts a gap on both sides of this spacer. The gap
                // before the button is therefore 14 + 2 + 14 = 30dp, against 14dp elsewhere.
                Spacer(Modifier.height(2.dp))

                // The width chain matches fieldWidth (up to 360dp), so the button lines up with
                // the fields.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .height(44.dp)
                        .widthIn(max = 360.dp)
                        .fillMaxWidth(),
                    enabled = !isSubmitting,
                    shape = RoundedCornerShape(8.dp),
                    elevation = ButtonDefaults.elevation(
                        defaultElevation = 2.dp,
                        pressedElevation = 3.dp,
                        disabledElevation = 0.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = PinGreen,
                        contentColor = Color.White,
                        disabledBackgroundColor = PinGreen.copy(alpha = 0.55f),
                        disabledContentColor = Color.White.copy(alpha = 0.86f)
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // The spinner has the same 18dp size as the idle icon, so the button content
                    // keeps its height when the state switches.
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("Входим", fontWeight = FontWeight.SemiBold)
                    } else {
                        Icon(
                            imageVector = Icons.Filled.AccountCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Войти", fontWeight = FontWeight.SemiBold)
                    }
                }

                // Disabled during submission like the other controls. Its dimmed color keeps the
                // link visible while showing it cannot be used.
                TextButton(
                    onClick = onPasswordRecoveryClick,
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.textButtonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = PinGreen,
                        disabledContentColor = PinGreen.copy(alpha = 0.42f)
                    )
                ) {
                    Text(
                        text = "Забыли пароль?",
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
