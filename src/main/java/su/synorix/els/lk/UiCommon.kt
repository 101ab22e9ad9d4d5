/*
 * Shared dashboard building blocks: Compose pieces such as stat tiles, section cards, filter
 * grids, status, loading and error views and a pull-to-refresh wrapper, plus plain functions that
 * format and check money, dates, phone numbers, e-mails, payment amounts and URLs. The composables
 * keep no state of their own; callers pass in text, flags and callbacks and own the state.
 * FilterOptionGrid lays out FilterOptionButton, and DashboardErrorScreen reuses
 * profileButtonColors. The formatters depend only on their input, except the period helpers, which
 * read the current time through Calendar. launchLatest keeps one map for the whole module, from a
 * list key to its newest coroutine, so loads started through it for the same key follow
 * last-one-wins.
 */
package su.synorix.els.lk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import su.synorix.els.lk.data.DashboardPhone
import su.synorix.els.lk.data.TariffChangeOption
import su.synorix.els.lk.ui.theme.ztBackground
import su.synorix.els.lk.ui.theme.ztMutedText

/**
 * Compact label-over-value tile. The caller's modifier comes first in the chain, so any size or
 * weight it sets applies outside the clip, border and padding.
 */
@Composable
internal fun DashboardSmallStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = pinInk
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF8FAFC))
            .border(1.dp, pinBorder, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = pinMutedInk, fontSize = 11.sp, lineHeight = 13.sp)
        Text(value, color = valueColor, style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun DashboardInfoRow(label: String, value: String) {
    // The label sits above the value, 3dp apart, and neither line is truncated, so long values
    // wrap.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = pinMutedInk, fontSize = 11.sp, lineHeight = 13.sp)
        Text(value, color = pinInk, style = MaterialTheme.typography.body2)
    }
}

@Composable
internal fun DashboardSectionCard(kicker: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Upper-casing with an explicit Russian locale keeps the case mapping independent
                // of the device's default locale.
                Text(
                    text = kicker.uppercase(Locale("ru", "RU")),
                    color = pinGreen,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(title, color = pinInk, style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Bold)
            }
            // Caller content runs inside the padded column, so its children get the same 10dp
            // spacing as the header block.
            content()
        }
    }
}

@Composable
internal fun FilterGroup(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The title and description come before the caller's content, and the whole group takes the
    // full available width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF7FAFC))
            .border(1.dp, Color(0xFFDDE9F1), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = pinInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(description, color = pinMutedInk, fontSize = 11.sp, lineHeight = 13.sp)
        }
        content()
    }
}

@Composable
internal fun FilterOptionButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selectedColor: Color = pinGreen,
    selectedBackground: Color = Color(0xFFEAF7E3),
    onClick: () -> Unit
) {
    // The border is a 45%-alpha version of the selected colour, so custom selected colours keep a
    // matching softer outline.
    val borderColor = if (selected) selectedColor.copy(alpha = 0.45f) else Color(0xFFD9E5ED)
    // The height is fixed at 46dp and vertical content padding is zero, so every button in a grid
    // row is the same height whatever the label.
    TextButton(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) selectedBackground else Color.White)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp)),
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        // Labels never wrap: text longer than the button width is cut with an ellipsis on one
        // line.
        Text(
            label,
            color = if (selected) selectedColor else pinMutedInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun FilterOptionGrid(
    options: List<Pair<String, String>>,
    selectedId: String,
    enabled: Boolean,
    selectedColor: Color = pinGreen,
    selectedBackground: Color = Color(0xFFEAF7E3),
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Options are split into rows of at most three. For example, five options give one row of
        // three and one row of two.
        options.chunked(3).forEach { rowOptions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is (id, label). The id is compared with selectedId and passed to
                // onSelect, and only the label is shown. If selectedId matches no id, no button
                // looks selected.
                rowOptions.forEach { (value, label) ->
                    FilterOptionButton(
                        label = label,
                        selected = value == selectedId,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        selectedColor = selectedColor,
                        selectedBackground = selectedBackground,
                        onClick = { onSelect(value) }
                    )
                }
                // Fill incomplete rows so buttons keep the same width
                repeat(3 - rowOptions.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Disabled fields dim the border to 58% alpha and the label to 54% alpha rather than switching to
 * different colours.
 */
@Composable
internal fun dashboardTextFieldColors(): TextFieldColors =
    TextFieldDefaults.outlinedTextFieldColors(
        textColor = pinInk,
        backgroundColor = pinPanel,
        cursorColor = pinGreen,
        focusedBorderColor = pinGreen,
        unfocusedBorderColor = pinBorder,
        disabledBorderColor = pinBorder.copy(alpha = 0.58f),
        focusedLabelColor = pinGreen,
        unfocusedLabelColor = pinMutedInk,
        disabledLabelColor = pinMutedInk.copy(alpha = 0.54f)
    )

internal fun formatMoney(value: Double): String {
    // ceil rounds up to whole rubles, so 99.10 becomes 100 and -5.5 becomes -5. The grouping
    // separator comes from the Russian locale in the %,d pattern.
    val rounded = ceil(value).toLong()
    return String.format(Locale("ru", "RU"), "%,d ₽", rounded).replace(',', ' ')
}

// The load in flight for each list state. A newer load of the same list cancels it, so a reply
// that comes back late, for filters or pages since replaced, is dropped instead of shown.
private val loadsInFlight = WeakHashMap<Any, Job>()

/**
 * The previous job stored under this key is cancelled before the new one starts, and the new job
 * replaces it in the map. Entries are not removed when a job finishes, so a later call may cancel
 * an already completed job, which has no effect.
 */
internal fun CoroutineScope.launchLatest(list: Any, block: suspend CoroutineScope.() -> Unit): Job {
    loadsInFlight[list]?.cancel()
    return launch(block = block).also { loadsInFlight[list] = it }
}

internal fun formatTelephonyMoney(value: Double): String {
    // Two decimals are shown only when the fractional part is more than 0.005 away from a whole
    // number. For example, 12.5 is shown as "12,50 ₽", while 12.003 uses the whole-number pattern
    // and is shown as "12 ₽".
    val pattern = if (abs(value - value.toLong()) > 0.005) "%,.2f ₽" else "%,.0f ₽"
    return String.format(Locale("ru", "RU"), pattern, value)
}

internal fun tariffOptionPrice(option: TariffChangeOption): String {
    // A positive numeric amount takes priority. Zero or negative amounts fall through to the raw
    // text.
    if (option.amount > 0) return formatMoney(option.amount)
    if (option.amountRaw.isNotBlank()) {
        // Commas become dots, and everything except digits, dots and minus signs is removed. For
        // example, "1 500,50" becomes 1500.50, which formatMoney rounds up to 1501 rubles. Text
        // with no digits parses to null and is shown as is with the ruble sign.
        val numeric = option.amountRaw.replace(",", ".").replace(Regex("[^\\d.-]"), "").toDoubleOrNull()
        return if (numeric != null) formatMoney(numeric) else "${option.amountRaw} ₽"
    }
    // Reached only when amount is not positive and amountRaw is blank.
    return "по условиям"
}

internal fun formatDate(value: String?): String {
    val raw = value.orEmpty()
    // Null or anything shorter than the ten characters of a YYYY-MM-DD date is reported as
    // unspecified.
    if (raw.length < 10) return "не указано"
    val date = raw.take(10)
    val parts = date.split("-")
    // YYYY-MM-DD becomes DD.MM.YYYY. If the first ten characters do not split into exactly three
    // dash-separated parts, they are returned unchanged.
    return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else date
}

internal fun formatDateTime(value: String?): String {
    // Replacing T with a space lets ISO timestamps and space-separated ones share the same split
    // below.
    val raw = value.orEmpty().replace('T', ' ')
    if (raw.length < 10) return "не указано"
    // formatDate only reads the first ten characters, so passing the whole date-time string is
    // fine.
    val dateValue = formatDate(raw)
    // The time is the first five characters after the first space, normally HH:mm. If there is no
    // space, the result is the date alone.
    val timeValue = raw.substringAfter(" ", missingDelimiterValue = "").take(5)
    return if (timeValue.isNotBlank()) "$dateValue $timeValue" else dateValue
}

internal fun historyPeriodDates(period: HistoryPeriod): Pair<String?, String?> {
    // A null monthsBack means no date bounds, and both ends are returned as null.
    val months = period.monthsBack ?: return null to null
    val to = Calendar.getInstance()
    // Calendar clamps the day when the target month is shorter. For example, stepping back one
    // month from the 31st lands on that month's last day.
    val from = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }
    return calendarDate(from) to calendarDate(to)
}

internal fun expenseHistoryPeriodDates(period: ExpenseHistoryPeriod): Pair<String?, String?> {
    val to = Calendar.getInstance()
    val from = Calendar.getInstance().apply { add(Calendar.MONTH, -period.monthsBack) }
    return calendarDate(from) to calendarDate(to)
}

/**
 * For All, this function returns a fixed lower bound and today instead of delegating, so the
 * result always has both ends set.
 */
internal fun supportPeriodDates(period: HistoryPeriod): Pair<String?, String?> =
    if (period == HistoryPeriod.All) {
        "2000-01-01" to calendarDate(Calendar.getInstance())
    } else {
        historyPeriodDates(period)
    }

/**
 * Locale.US keeps the digits ASCII. Calendar months start at zero, hence the +1.
 */
internal fun calendarDate(calendar: Calendar): String =
    String.format(
        Locale.US,
        "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH)
    )

internal fun servicesCountLabel(count: Int): String {
    val mod10 = count % 10
    val mod100 = count % 100
    // Russian plural agreement: 11–14 take "услуг" whatever the last digit, so 1 and 21 give
    // "услуга", 3 gives "услуги", and 12 and 25 give "услуг". Negative counts have negative
    // remainders and fall to "услуг".
    val label = when {
        mod100 in 11..14 -> "услуг"
        mod10 == 1 -> "услуга"
        mod10 in 2..4 -> "услуги"
        else -> "услуг"
    }
    return "$count $label"
}

/**
 * The fallback applies when the joined text is blank, for example when the list is empty.
 */
internal fun phonesText(phones: List<DashboardPhone>): String =
    phones
        .joinToString(separator = ", ", transform = PhonesTextTransform)
        .ifBlank { "Не указаны" }

internal fun profilePhoneLocalDigits(value: String): String {
    val digits = value.filter { it.isDigit() }
    // Drop the leading country/trunk prefix from full-length numbers
    val withoutCountry = if (digits.length > 10 && (digits.startsWith("7") || digits.startsWith("8"))) {
        digits.drop(1)
    } else {
        digits
    }
    // Extra trailing digits beyond ten are dropped. Shorter inputs stay short, which the
    // validators below rely on to reject them.
    return withoutCountry.take(10)
}

internal fun formatProfilePhoneForApi(value: String): String {
    val local = profilePhoneLocalDigits(value)
    // Anything other than exactly ten local digits becomes an empty string. Ten digits are grouped
    // as 3-3-4 behind a +7 prefix.
    return if (local.length != 10) {
        ""
    } else {
        "+7 (${local.take(3)})-${local.drop(3).take(3)}-${local.drop(6).take(4)}"
    }
}

/**
 * Uses the same digit extraction as formatProfilePhoneForApi, so a value that passes here always
 * formats to a non-empty string.
 */
internal fun isValidProfilePhone(value: String): Boolean = profilePhoneLocalDigits(value).length == 10

internal fun isValidProfileEmail(value: String): Boolean {
    val email = value.trim()
    // Surrounding whitespace is trimmed before both the length limit of 255 and the pattern check.
    if (email.isBlank() || email.length > 255) return false
    // The pattern needs a local part, an @, a domain containing a dot, and a final label of at
    // least two letters, with case ignored.
    return Regex("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", RegexOption.IGNORE_CASE).matches(email)
}

internal fun normalizePaymentAmount(value: String): String {
    // Commas count as decimal points, so either separator can be typed.
    val source = value.replace(',', '.')
    val builder = StringBuilder()
    var decimalAdded = false
    // Keep digits and only the first decimal point
    source.forEach { char ->
        when {
            char.isDigit() -> builder.append(char)
            char == '.' && !decimalAdded -> {
                builder.append(char)
                decimalAdded = true
            }
        }
    }
    // For example, "12a34,567.8" becomes "1234.5678" here, because the letter and the second point
    // are dropped.
    val normalized = builder.toString()
    val parts = normalized.split('.', limit = 2)
    // The whole part is capped at nine digits and the fraction at two, so the example above
    // becomes "1234.56". A trailing point such as "12." is kept so the user can keep typing
    // decimals.
    return if (parts.size == 2) {
        (parts[0].take(9) + "." + parts[1].take(2)).take(12)
    } else {
        normalized.take(9)
    }
}

internal fun paymentAbsoluteUrl(baseUrl: String, formUrl: String): String {
    val value = formUrl.trim()
    if (value.isBlank()) return ""
    // Absolute http and https values are returned unchanged and do not use baseUrl.
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    val root = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    // One trailing slash on the base and one leading slash on the path are normalised so that
    // exactly one slash joins them.
    return root + value.removePrefix("/")
}

@Composable
internal fun profileButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        backgroundColor = pinGreen,
        contentColor = Color.White,
        disabledBackgroundColor = Color(0xFFAEB9C3),
        disabledContentColor = Color.White.copy(alpha = 0.8f)
    )

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun PullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The refresh state is remembered with the current flag and callback, so pulls fire onRefresh
    // and the indicator follows isRefreshing.
    val refreshState = rememberPullRefreshState(isRefreshing, onRefresh)
    // The pull gesture is disabled while a refresh is running, so a second pull cannot start
    // another refresh.
    Box(modifier = modifier.fillMaxSize().pullRefresh(refreshState, enabled = !isRefreshing)) {
        content()
        // The indicator is drawn after the content, so it sits on top, centred at the top edge,
        // with scaling turned off.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = refreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = Color.White,
            contentColor = pinGreen,
            scale = false
        )
    }
}

@Composable
internal fun PlaceholderScreen(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            backgroundColor = Color.White,
            elevation = 0.dp
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text(title, style = MaterialTheme.typography.h6)
                Spacer(Modifier.height(10.dp))
                Divider(color = ztBackground)
                Spacer(Modifier.height(10.dp))
                Text(body, color = ztMutedText, style = MaterialTheme.typography.body1)
            }
        }
    }
}

@Composable
internal fun DashboardStatusStrip(isLoading: Boolean, message: String?, onRetry: () -> Unit) {
    // Nothing is shown when idle with no message. While loading the progress line wins over a
    // message; otherwise the message comes with a retry button.
    if (!isLoading && message.isNullOrBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isLoading) Color.White else dashboardDanger.copy(alpha = 0.08f))
            .border(1.dp, if (isLoading) pinBorder else dashboardDanger.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the loading state shows the spinner. The weighted text below then takes the
        // remaining width.
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = pinGreen, strokeWidth = 2.dp)
        Text(
            if (isLoading) "Обновляем данные..." else message.orEmpty(),
            modifier = Modifier.weight(1f),
            color = if (isLoading) pinMutedInk else dashboardDanger,
            style = MaterialTheme.typography.body2
        )
        // The retry button appears only in the message state, pinned after the text.
        if (!isLoading) TextButton(onClick = onRetry) { Text("Повторить", color = pinGreen, fontWeight = FontWeight.Bold) }
    }
}

@Composable
internal fun PaymentMessage(message: String, isSuccess: Boolean) {
    // The tint is green for success and the danger colour for failure. The text itself uses the
    // normal ink colour on success.
    val color = if (isSuccess) pinGreen else dashboardDanger
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        color = if (isSuccess) pinInk else dashboardDanger,
        style = MaterialTheme.typography.body2
    )
}

@Composable
internal fun DashboardLoadingScreen(text: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = pinGreen)
        Text(text, color = pinMutedInk, style = MaterialTheme.typography.body2)
    }
}

@Composable
internal fun DashboardErrorScreen(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = dashboardDanger, style = MaterialTheme.typography.body1)
        // Uses the same enabled and disabled colours as the profile buttons.
        Button(onClick = onRetry, colors = profileButtonColors()) { Text("Повторить", fontWeight = FontWeight.Bold) }
    }
}

@Composable
internal fun DashboardMessageCard(message: String, isError: Boolean, onAction: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        backgroundColor = Color.White,
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the message take the space left over, so long text wraps instead of
            // pushing the button off screen.
            Text(
                message,
                modifier = Modifier.weight(1f),
                color = if (isError) dashboardDanger else pinInk,
                style = MaterialTheme.typography.body2
            )
            // The action button always reads "Повторить", whether or not isError is set.
            TextButton(onClick = onAction) { Text("Повторить", color = pinGreen, fontWeight = FontWeight.Bold) }
        }
    }
}
