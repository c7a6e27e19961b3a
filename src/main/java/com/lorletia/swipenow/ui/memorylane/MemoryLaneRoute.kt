/*
 * Shows the current month and the five months before it, newest first, as a vertical list of
 * calendars whose days carry a status loaded from the repository. MemoryLaneRoute builds the month
 * list once and reloads the status of every month each time the screen resumes. It passes each
 * month's two day sets to MonthCalendarCard, which lays out a Monday-first grid and draws each
 * date with DayCell. A day's mark comes from the finished set first, then the memory set, and only
 * marked days that are not in the future get a click handler. A tap opens the day when the
 * agreement flag or guest mode holds, and the month otherwise.
 */
package com.lorletia.swipenow.ui.memorylane

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorletia.swipenow.R
import com.lorletia.swipenow.data.repo.MemoryLaneMonthStatus
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.ui.home.MemoryLaneHeroDetail
import com.lorletia.swipenow.ui.theme.snUiFont
import com.lorletia.swipenow.user.UserManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * DealFill fills the circle of days in the finished set, and ExistsStroke outlines days found only
 * in the memory set.
 */
private val DealFill = Color(0xFFA3C5A6).copy(alpha = 0.9f)
private val ExistsStroke = Color(0xFFA3C5A6).copy(alpha = 0.7f)
/**
 * Number color for today's cell, used when the day is not in the future.
 */
private val TodayTitle = Color(0xFF6AFFFF)

/**
 * 추억길: 이번 달부터 최근 6개월 달력을 위에서 아래로 스크롤하는 1열 리스트.
 * 각 달은 연/월 제목 + 해당 월 달력 한 장. 가장 위는 항상 현재 월.
 */
@Composable
fun MemoryLaneRoute(
    repo: PhotoRepository,
    userManager: UserManager,
    onClose: () -> Unit,
    onOpenDay: (Int, Int, Int) -> Unit,
    onOpenMonth: () -> Unit = {},
    /** 히어로 카드 노출 여부. */
    showHero: Boolean = true,
) {
    // 배경은 검은색(#000000).
    val background = Color.Black

    // 최근 6개월 (최신 → 과거).
    val months = remember {
        // The clock is read once inside remember, so the month list stays fixed while this
        // composable lives, even if the month changes while the screen is open.
        val now = Calendar.getInstance()
        (0 until 6).map {
            // Each offset starts from a clone of the same instant, and Calendar.add carries across
            // years: when now is in January of year Y, offset 1 gives (Y-1, 12).
            val c = (now.clone() as Calendar).apply { add(Calendar.MONTH, -it) }
            // Calendar.MONTH is zero-based, so the pairs hold months 1 to 12; MonthCalendarCard
            // and formatYearMonthTitle subtract 1 again before setting a Calendar.
            c.get(Calendar.YEAR) to (c.get(Calendar.MONTH) + 1) // month is 1-indexed
        }
    }

    // 키 (year, month) → 월별 달력 표시 상태.
    var statusMap by remember {
        // Starts empty, so every month first draws as a plain grid until the first load publishes
        // a map.
        mutableStateOf<Map<Pair<Int, Int>, MemoryLaneMonthStatus>>(emptyMap())
    }
    // 화면에 다시 돌아올 때마다(ON_RESUME) 증가시켜 상태를 다시 불러온다.
    var resumeKey by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is tied to the current lifecycle owner and removed on dispose. Adding it to a
    // lifecycle that is already resumed replays ON_RESUME, so resumeKey soon moves from 0 to 1 and
    // the load runs again.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeKey++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // resumeKey 가 바뀔 때마다 모든 월 상태를 다시 불러와 새 Map 으로 통째로 교체한다.
    LaunchedEffect(resumeKey) {
        // A change of resumeKey cancels a load that is still running. statusMap is assigned only
        // after all six months are fetched, so a partial map is never shown.
        val next = LinkedHashMap<Pair<Int, Int>, MemoryLaneMonthStatus>()
        for ((y, m) in months) {
            // The repository is called once per month, one after another, six calls per load.
            next[y to m] = repo.memoryLaneDayStatus(y, m)
        }
        statusMap = next
    }

    val listState = rememberLazyListState()
    // 첫 아이템을 넘기거나 72px 넘게 스크롤하면 헤더 타이틀을 보인다.
    val isScrolled by remember {
        // derivedStateOf makes readers recompose only when this Boolean flips, not on every
        // scrolled pixel.
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 72
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // 44dp 헤더: 닫기(X)는 항상 오른쪽, 스크롤하면 가운데에 타이틀이 나타난다.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The title is drawn only after scrolling, while the close button stays in place.
            if (isScrolled) {
                Text(
                    text = stringResource(R.string.ui_memorylane_kym_ra_mcj_text),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = snUiFont,
                )
            }
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }
        }

        // 세로 스크롤 달력 리스트
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // 히어로 아이템은 항상 첫 자리에 두고, showHero 일 때만 내용을 그린다.
            item(key = "hero") {
                if (showHero) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clipToBounds(),
                    ) {
                        MemoryLaneHeroDetail()
                    }
                }
            }
            // Each month adds a header item and a card item, with keys built from year and month;
            // the six pairs are all different, so the keys never collide with each other or with
            // "hero".
            for ((y, m) in months) {
                // Until the map holds this month, empty sets draw the grid with no marks and no
                // clickable days.
                val status = statusMap[y to m] ?: MemoryLaneMonthStatus(emptySet(), emptySet())

                // 월 헤더(연월) — 일자 그리드와 분리된 별도 아이템.
                item(key = "h-$y-$m") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 0.dp),
                    ) {
                        // The title text follows the device language through formatYearMonthTitle.
                        Text(
                            text = formatYearMonthTitle(y, m),
                            style = TextStyle(letterSpacing = (7.11).sp),
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = snUiFont,
                            textAlign = TextAlign.Start,
                        )
                    }
                }

                // 월 달력 카드 1장 + 하단 여백.
                item(key = "c-$y-$m") {
                    // The flow starts at false, so before its first value only guest mode counts.
                    // The lambda below captures signedIn from the last composition of this item.
                    val signedIn = userManager.agreementStatus.collectAsState(initial = false).value ||
                        userManager.isGuestMode
                    // finishedDays become the filled DEAL marks and memoryDays the outlined EXISTS
                    // marks.
                    MonthCalendarCard(
                        year = y,
                        month = m,
                        dealDays = status.finishedDays,
                        existsDays = status.memoryDays,
                        onDayClick = { day -> if (signedIn) onOpenDay(y, m, day) else onOpenMonth() },
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * 한 달 달력 카드. 월요일부터 시작하는 7열 그리드.
 * 미래 날짜는 표시만 하고, 표시(DEAL/EXISTS)가 있는 지난 날짜만 탭할 수 있다.
 */
@Composable
internal fun MonthCalendarCard(
    year: Int,
    month: Int,
    dealDays: Set<Int>,
    existsDays: Set<Int>,
    onDayClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only year, month and day are set; the other fields keep the current time, which does not
    // change the weekday or the month length read below.
    val firstOfMonth = remember(year, month) {
        Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, 1)
        }
    }
    // 월요일 기준 첫 주 앞의 빈 칸 수
    val leadingBlanks = (firstOfMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so the blank count above maps Monday to 0,
    // Tuesday to 1 and Sunday to 6. getActualMaximum gives 28 to 31 for the month that was set,
    // leap years included.
    val daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
    // Not remembered, so the future and today checks use the time of each recomposition.
    val today = Calendar.getInstance()
    // The labels must follow the grid's Monday-to-Sunday order.
    val weekdays = remember { weekdayLetters() }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            for (label in weekdays) {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = snUiFont,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Rounds up to whole weeks: a month starting on Sunday with 31 days gives (6 + 31 + 6) / 7
        // = 6 rows, and one starting on Monday with 28 days gives 4.
        val rows = (leadingBlanks + daysInMonth + 6) / 7
        for (row in 0 until rows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                for (col in 0 until 7) {
                    // With 2 leading blanks, row 0, column 0 gives day -1, which is below 1, so
                    // the cell stays an empty box that keeps the columns aligned.
                    val day = row * 7 + col - leadingBlanks + 1
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The range check also blanks the trailing cells after the last day of the
                        // month.
                        if (day in 1..daysInMonth) {
                            val todayYear = today.get(Calendar.YEAR)
                            val todayMonth = today.get(Calendar.MONTH) + 1
                            // Compares year, then month, then day, so every day of a later month
                            // is future and today is not.
                            val isFuture = year > todayYear ||
                                (year == todayYear && month > todayMonth) ||
                                (year == todayYear && month == todayMonth && day > today.get(Calendar.DAY_OF_MONTH))
                            val isToday = year == todayYear && month == todayMonth &&
                                day == today.get(Calendar.DAY_OF_MONTH)
                            // The order matters: future days get no mark even when the repository
                            // lists them, and a day in both sets shows DEAL.
                            val mark = when {
                                isFuture -> DayMark.NONE
                                day in dealDays -> DayMark.DEAL
                                day in existsDays -> DayMark.EXISTS
                                else -> DayMark.NONE
                            }
                            // Today can be tapped when it has a mark, because only days after
                            // today count as future.
                            val clickable = !isFuture && mark != DayMark.NONE
                            DayCell(
                                day = day,
                                mark = mark,
                                isToday = isToday,
                                isFuture = isFuture,
                                onClick = if (clickable) {
                                    { onDayClick(day) }
                                } else {
                                    // With null, DayCell adds no clickable modifier, so the cell
                                    // shows no ripple and ignores taps.
                                    null
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one 36dp circular day cell whose fill or outline comes from mark and whose click comes
 * from onClick.
 */
@Composable
private fun DayCell(
    day: Int,
    mark: DayMark,
    isToday: Boolean,
    isFuture: Boolean,
    onClick: (() -> Unit)?,
) {
    // NONE adds nothing, so unmarked cells show only the number.
    val markModifier = when (mark) {
        DayMark.DEAL -> Modifier.background(DealFill)
        DayMark.EXISTS -> Modifier.border(1.dp, ExistsStroke, CircleShape)
        DayMark.NONE -> Modifier
    }
    // clip comes before the mark and the clickable, so the DEAL fill and the touch ripple both
    // stay inside the circle.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .then(markModifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = day.toString(),
            color = when {
                // Future dimming is checked first; today is never future, so the two colors cannot
                // compete.
                isFuture -> Color.White.copy(alpha = 0.5f)
                isToday -> TodayTitle
                else -> Color.White
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = snUiFont,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Korean, Chinese and Japanese use a fixed numeric pattern with the month padded to two digits, so
 * month 3 prints as "03". Every other language gets the English full month name and four-digit
 * year from Locale.US, whatever the device language is.
 */
internal fun formatYearMonthTitle(year: Int, month: Int): String {
    return when (Locale.getDefault().language) {
        "ko" -> String.format(Locale.getDefault(), "%d\ub144 %02d\uc6d4", year, month)
        "zh" -> String.format(Locale.getDefault(), "%d\u5e74%02d\u6708", year, month)
        "ja" -> String.format(Locale.getDefault(), "%d\u5e74%02d\u6708", year, month)
        else -> {
            // The Calendar exists only to feed SimpleDateFormat; month - 1 turns the 1-based month
            // back into Calendar's zero-based field.
            val c = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month - 1)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            SimpleDateFormat("MMMM yyyy", Locale.US).format(c.time)
        }
    }
}

// 월요일부터 시작하는 요일 머리글자
private fun weekdayLetters(): List<String> {
    // Picked by the default locale's language code. The fallback uses single letters, so T and S
    // each appear twice and only their position tells them apart.
    return when (Locale.getDefault().language) {
        "zh" -> listOf("\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u65e5")
        "ko" -> listOf("\uc6d4", "\ud654", "\uc218", "\ubaa9", "\uae08", "\ud1a0", "\uc77c")
        "ja" -> listOf("\u6708", "\u706b", "\u6c34", "\u6728", "\u91d1", "\u571f", "\u65e5")
        else -> listOf("M", "T", "W", "T", "F", "S", "S")
    }
}
