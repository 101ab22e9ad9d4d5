package su.synorix.els.lk

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import su.synorix.els.lk.data.CabinetUser
import su.synorix.els.lk.data.PasswordRecoveryUser

@Composable
fun PinNumberButton(
    key: PinDigitKey,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape drives both the border and the button outline, so the 1.dp stroke follows the
    // 18.dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Zero content padding lets the 34.sp digit with 36.sp line height sit centred inside the
    // 72.dp height. Zero elevation in both states keeps the key flat. The disabled colours are the
    // enabled ones at lower alpha.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(72.dp)
            .border(1.dp, pinBorder, shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = pinPanel,
            contentColor = pinInk,
            disabledBackgroundColor = pinPanel.copy(alpha = 0.55f),
            disabledContentColor = pinInk.copy(alpha = 0.34f)
        ),
        contentPadding = PaddingValues(0.dp),
        enabled = enabled,
        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
    ) {
        Text(
            text = key.number,
            fontSize = 34.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp
        )
    }
}

/**
 * Returns a new top-to-bottom gradient on every call, starting from pinPageBase.
 */
fun pinBackgroundBrush(): Brush =
    Brush.verticalGradient(
        listOf(
            pinPageBase,
            Color(0xFFF8FAFB),
            Color(0xFFEFF4F7)
        )
    )

fun pinGreeting(): String {
    // HOUR_OF_DAY is 0..23 in the device's default time zone. The else branch covers 23 and 0..4,
    // so 23:30 and 03:00 both give the night greeting. The result is read once per call and does
    // not update as the clock moves.
    val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
    return when (hour) {
        in 5..11 -> "Доброе утро"
        in 12..17 -> "Добрый день"
        in 18..22 -> "Добрый вечер"
        else -> "Доброй ночи"
    }
}

@Composable
fun AuthLogo() {
    // The size is fixed at 252 by 153 dp whatever the parent offers. The content description is
    // what accessibility services announce for the logo.
    Image(
        painter = painterResource(id = R.drawable.logo_zelenaya_app),
        contentDescription = "Синий парус",
        modifier = Modifier
            .width(252.dp)
            .height(153.dp)
    )
}

/**
 * Writing MutableState.value makes composables that read this state recompose. The also block only
 * wraps that assignment.
 */
private fun cabinetRootLambda1(schedule: MutableState<String>, s: String) {
    s.also {
        schedule.value = it
    }
}

private fun cabinetRootLambda3(p: MutableState<String>, s: String) {
    p.value = s
}

private fun cabinetRootLambda5(p: MutableState<String>, user: String) {
    user.also {
        p.value = user
    }
}

private fun cabinetRootLambda7(p: MutableState<String>, p1: String) {
    p1.also {
        p.value = p1
    }
}

private fun cabinetRootLambda9(q: MutableState<String>, s: String) {
    q.value = s
}

private fun cabinetRootLambda11(p: MutableState<String>, s: String) {
    p.value = s
}

private fun cabinetRootLambda14(cu: MutableState<CabinetUser>, it: CabinetUser) {
    cu.value = it
}

private fun cabinetRootLambda32(p: MutableState<String>, s: String) {
    p.value = s
}

private fun cabinetRootLambda35(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda57(step: MutableState<PasswordRecoveryStep>, step1: PasswordRecoveryStep) {
    step1.also {
        step.value = step1
    }
}

private fun passwordRecoveryScreenLambda59(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda61(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda65(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda69(q: MutableState<String>, s: String) {
    q.value = s
}

private fun passwordRecoveryScreenLambda71(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda73(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda77(p: MutableState<String>, s: String) {
    p.value = s
}

private fun passwordRecoveryScreenLambda86(users: MutableState<List<PasswordRecoveryUser>>, list: List<PasswordRecoveryUser>) {
    users.value = list
}

private fun passwordRecoveryScreenLambda89(search: MutableState<TextFieldValue>, value: TextFieldValue) {
    value.also {
        search.value = value
    }
}
