package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import su.synorix.els.lk.data.CabinetApiClient
import su.synorix.els.lk.data.PasswordRecoveryUser

/**
 * Multi-step password recovery: Phone, then Code, then Password, with a Support branch reachable
 * from Phone and Code. Network calls and step changes happen in the helper functions, which
 * receive the state holders below.
 */
@Composable
fun PasswordRecoveryScreen(
    baseUrl: String,
    apiClient: CabinetApiClient,
    onBackToLogin: () -> Unit,
    onPasswordChanged: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val panelShape = RoundedCornerShape(8.dp)
    // Fields are capped at 360dp inside a panel of at most 420dp with 20dp padding on each side
    // (420 - 2 × 20 = 380dp inner), so they sit centred with a margin.
    val fieldWidth = Modifier
        .widthIn(max = 360.dp)
        .fillMaxWidth()
    val textFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = PinInk,
        backgroundColor = PinPanel,
        cursorColor = PinGreen,
        focusedBorderColor = PinGreen,
        unfocusedBorderColor = PinBorder,
        disabledBorderColor = PinBorder.copy(alpha = 0.58f),
        focusedLabelColor = PinGreen,
        unfocusedLabelColor = PinMutedInk,
        disabledLabelColor = PinMutedInk.copy(alpha = 0.54f),
        leadingIconColor = PinMutedInk,
        disabledLeadingIconColor = PinMutedInk.copy(alpha = 0.48f)
    )
    // The state holders are kept so the recovery helpers can update them directly.
    val stepState = rememberSaveable { mutableStateOf(PasswordRecoveryStep.Phone) }
    var step by stepState
    val phoneDigitsState = rememberSaveable { mutableStateOf("") }
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    val recoveryIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val recoveryTokenState = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts at 0 and is changed by tapping a user row, or by verifyCode, which is given this
    // holder.
    val selectedUserIdState = rememberSaveable { mutableStateOf(0) }
    var selectedUserId by selectedUserIdState
    val passwordState = rememberSaveable { mutableStateOf("") }
    var password by passwordState
    val passwordConfirmState = rememberSaveable { mutableStateOf("") }
    var passwordConfirm by passwordConfirmState
    val supportCommentState = rememberSaveable { mutableStateOf("") }
    var supportComment by supportCommentState
    val isSubmittingState = rememberSaveable { mutableStateOf(false) }
    // Read-only here, like messageIsError, isPasswordChanged and supportSent: this composable
    // never writes them, and only the helpers given the holder can change them.
    val isSubmitting by isSubmittingState
    val messageState = rememberSaveable { mutableStateOf<String?>(null) }
    var message by messageState
    val messageIsErrorState = rememberSaveable { mutableStateOf(false) }
    val messageIsError by messageIsErrorState
    val isPasswordChangedState = rememberSaveable { mutableStateOf(false) }
    val isPasswordChanged by isPasswordChangedState
    val supportSentState = rememberSaveable { mutableStateOf(false) }
    val supportSent by supportSentState
    // Filled by verifyCode. It drives the account choice on the Password step.
    val recoveryUsersState = remember { mutableStateOf<List<PasswordRecoveryUser>>(emptyList()) }
    val recoveryUsers by recoveryUsersState
    // Plain remember, seeded once from the saved digits. After recreation, the formatted field
    // value is rebuilt from phoneDigitsState rather than being saved itself.
    val phoneTextValueState = remember {
        mutableStateOf(recoveryPhoneTextFieldValue(phoneDigitsState.value))
    }
    val phoneTextValue by phoneTextValueState

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pinBackgroundBrush())
    ) {
        PinWebBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 24.dp),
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
                    painter = painterResource(id = R.drawable.logo_zelenaya_app),
                    contentDescription = "Северный луч",
                    modifier = Modifier.size(54.dp)
                )
            }
            Spacer(modifier = Modifier.height(22.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .clip(panelShape)
                    .background(PinPanel)
                    .border(1.dp, PinBorder, panelShape)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Column(
                    modifier = fieldWidth,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        text = "ЛИЧНЫЙ КАБИНЕТ АБОНЕНТА",
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = PinGreen
                    )
                    Text(
                        text = when (step) {
                            // Support has its own title; every other step shares the recovery
                            // title.
                            PasswordRecoveryStep.Support -> "Поддержка"
                            else -> "Восстановление пароля"
                        },
                        style = MaterialTheme.typography.h5,
                        fontWeight = FontWeight.Bold,
                        color = PinInk
                    )
                    Text(
                        text = recoveryStepDescription(step),
                        style = MaterialTheme.typography.body2,
                        color = PinMutedInk
                    )
                }
                // Blank or null messages take no space. Colour depends only on messageIsError,
                // which the helpers set together with the text.
                if (!message.isNullOrBlank()) {
                    Text(
                        text = message.orEmpty(),
                        color = if (messageIsError) {
                            MaterialTheme.colors.error
                        } else {
                            PinGreen
                        },
                        style = MaterialTheme.typography.body2,
                        modifier = fieldWidth
                    )
                }

                when (step) {
                    PasswordRecoveryStep.Support -> {
                        // Uses the same phoneDigits and phoneTextValue holders as the Phone step,
                        // so a number typed there is already filled in here. The field locks once
                        // supportSent is true.
                        OutlinedTextField(
                            value = phoneTextValue,
                            onValueChange = { value ->
                                updatePhoneInput(
                                    phoneDigits = phoneDigitsState,
                                    phoneTextValue = phoneTextValueState,
                                    message = messageState,
                                    value = value
                                )
                            },
                            label = { Text("Телефон") },
                            leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting && !supportSent,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            colors = textFieldColors
                        )
                        // Multi-line, unlike the other fields, with a fixed 104dp height. Input is
                        // cut to the first 1000 characters, and each edit clears the message.
                        OutlinedTextField(
                            value = supportComment,
                            onValueChange = {
                                supportComment = it.take(1000)
                                message = null
                            },
                            label = { Text("Комментарий") },
                            leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                            enabled = !isSubmitting && !supportSent,
                            modifier = fieldWidth.height(104.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                            colors = textFieldColors
                        )
                        // Disabled for good after a successful send. supportSent is saveable, so
                        // it stays set across recreation for the life of this screen.
                        RecoveryPrimaryButton(
                            text = if (supportSent) "Отправлено" else "Отправить",
                            loadingText = "Отправляем...",
                            loading = isSubmitting,
                            enabled = !supportSent,
                            onClick = {
                                sendSupportRequest(
                                    scope = scope,
                                    phoneDigits = phoneDigitsState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    isSubmitting = isSubmittingState,
                                    apiClient = apiClient,
                                    baseUrl = baseUrl,
                                    supportComment = supportCommentState,
                                    supportSent = supportSentState
                                )
                            }
                        )
                    }
                    PasswordRecoveryStep.Phone -> {
                        OutlinedTextField(
                            value = phoneTextValue,
                            onValueChange = { value ->
                                updatePhoneInput(
                                    phoneDigits = phoneDigitsState,
                                    phoneTextValue = phoneTextValueState,
                                    message = messageState,
                                    value = value
                                )
                            },
                            label = { Text("Телефон") },
                            leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            colors = textFieldColors
                        )
                        // Apart from the two link buttons that jump to Support, step is never
                        // assigned in this composable. Moving forward happens only inside
                        // requestCode and verifyCode, the helpers that receive stepState.
                        RecoveryPrimaryButton(
                            text = "Получить код",
                            loadingText = "Звоним...",
                            loading = isSubmitting,
                            onClick = {
                                requestCode(
                                    scope = scope,
                                    phoneDigits = phoneDigitsState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    isSubmitting = isSubmittingState,
                                    apiClient = apiClient,
                                    baseUrl = baseUrl,
                                    recoveryId = recoveryIdState,
                                    recoveryToken = recoveryTokenState,
                                    phoneTextValue = phoneTextValueState,
                                    code = codeState,
                                    step = stepState
                                )
                            }
                        )
                        // Switches to Support without clearing the phone, so the number carries
                        // over; only the message is reset.
                        RecoveryLinkButton(
                            text = "Написать в поддержку",
                            enabled = !isSubmitting,
                            onClick = {
                                step = PasswordRecoveryStep.Support
                                message = null
                            }
                        )
                    }
                    PasswordRecoveryStep.Code -> {
                        // Keeps digits only and cuts to four after filtering. For example, pasting
                        // "12-34 5" leaves "1234". Editing also clears any shown message.
                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                code = it.filter { char -> char.isDigit() }.take(4)
                                message = null
                            },
                            label = { Text("Код") },
                            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                            singleLine = true,
                            enabled = !isSubmitting,
                            modifier = fieldWidth,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors
                        )
                        // verifyCode gets the users, selection and both password holders, so it
                        // can prepare the Password step in one go.
                        RecoveryPrimaryButton(
                            text = "Проверить",
                            loadingText = "Проверяем...",
                            loading = isSubmitting,
                            onClick = {
                                verifyCode(
                                    scope = scope,
                                    recoveryId = recoveryIdState,
                                    recoveryToken = recoveryTokenState,
                                    message = messageState,
                                    messageIsError = messageIsErrorState,
                                    step = stepState,
                                    code = codeState,
                                    isSubmitting = isSubmittingState,
                                    apiClient = apiClient,
                                    baseUrl = baseUrl,
                                    recoveryUsers = recoveryUsersState,
                                    selectedUserId = selectedUserIdState,
                                    password = passwordState,
                                    passwordConfirm = passwordConfirmState
                                )
                            }
                        )
                        // Same switch as on the Phone step. The code and recovery holders are left
                        // untouched.
                        RecoveryLinkButton(
                            text = "Не получается восстановить?",
                            enabled = !isSubmitting,
                            onClick = {
                                step = PasswordRecoveryStep.Support
                                message = null
                            }
                        )
                    }
                    PasswordRecoveryStep.Password -> {
                        // After a successful change, the whole form is replaced by one button.
                        // loading is fixed to false here, so its empty loadingText never shows.
                        if (isPasswordChanged) {
                            RecoveryPrimaryButton(
                                text = "Вернуться ко входу",
                                loadingText = "",
                                loading = false,
                                onClick = { onPasswordChanged("") }
                            )
                        } else {
                            // The heading appears only when there is a real choice. With exactly
                            // one user, that single option row is still drawn below.
                            if (recoveryUsers.size > 1) {
                                Text(
                                    text = "Выберите договор",
                                    style = MaterialTheme.typography.body2,
                                    modifier = fieldWidth,
                                    color = PinMutedInk
                                )
                            }
                            // Selection is matched by id against selectedUserId. Tapping a row
                            // only updates that id and sends nothing.
                            recoveryUsers.forEach { user ->
                                RecoveryUserOption(
                                    user = user,
                                    selected = selectedUserId == user.id,
                                    enabled = !isSubmitting,
                                    onClick = { selectedUserId = user.id }
                                )
                            }
                            // The typed value is stored exactly as entered, untrimmed and without
                            // a length cap. Any checks happen in resetPassword, which receives
                            // both holders.
                            OutlinedTextField(
                                value = password,
                                onValueChange = {
                                    password = it
                                    message = null
                                },
                                label = { Text("Новый пароль") },
                                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                                singleLine = true,
                                enabled = !isSubmitting,
                                modifier = fieldWidth,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                colors = textFieldColors
                            )
                            OutlinedTextField(
                                value = passwordConfirm,
                                onValueChange = {
                                    passwordConfirm = it
                                    message = null
                                },
                                label = { Text("Повторите пароль") },
                                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                                singleLine = true,
                                enabled = !isSubmitting,
                                modifier = fieldWidth,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                colors = textFieldColors
                            )
                            // resetPassword is not given the step holder, so a success stays on
                            // the Password step. It is reflected only through isPasswordChanged,
                            // which swaps this form for the return button.
                            RecoveryPrimaryButton(
                                text = "Сменить пароль",
                                loadingText = "Сохраняем...",
                                loading = isSubmitting,
                                onClick = {
                                    resetPassword(
                                        scope = scope,
                                        selectedUserId = selectedUserIdState,
                                        message = messageState,
                                        messageIsError = messageIsErrorState,
                                        password = passwordState,
                                        passwordConfirm = passwordConfirmState,
                                        isSubmitting = isSubmittingState,
                                        apiClient = apiClient,
                                        baseUrl = baseUrl,
                                        recoveryId = recoveryIdState,
                                        recoveryToken = recoveryTokenState,
                                        isPasswordChanged = isPasswordChangedState
                                    )
                                }
                            )
                        }
                    }
                }
                // Shown under every step, including after success. It is disabled only while a
                // request is running.
                RecoveryLinkButton(
                    text = "Вернуться ко входу",
                    enabled = !isSubmitting,
                    onClick = onBackToLogin
                )
            }

        }
    }
}
