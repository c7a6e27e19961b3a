/*
 * Drives the memory lane in MainActivity over MediaStoreStub, with photos dated on days of last
 * month in earlier years. launchHome writes two such photos, waits for indexing, marks the one on
 * the 20th and opens the On this day card. The lane is then read through its scroll keys, the
 * clickable day numbers of a month and a pixel of a day circle drawn with native graphics; the
 * last test calls memoryLaneDayStatus directly.
 */
package com.lorletia.swipenow.ui.memorylane

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.data.repo.MemoryLaneMonthStatus
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemoryLaneTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app: SwipeNowApp = ApplicationProvider.getApplicationContext()
    private val repo = app.container.photoRepository
    private val last = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
    private val y = last.get(Calendar.YEAR)
    private val m = last.get(Calendar.MONTH) + 1
    private lateinit var stub: MediaStoreStub
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeDb() {
        // The activity goes first, so none of its work is left running on the database.
        if (::scenario.isInitialized) scenario.close()
        dropDatabase()
    }

    private fun photo(name: String, year: Int, day: Int) = File(tmp.root, "DCIM/Camera/$name").apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Noon on that day of last month in the given year; GregorianCalendar wants a zero-based
        // month, hence m - 1.
        setLastModified(GregorianCalendar(year, m - 1, day, 12, 0).timeInMillis)
    }

    private fun library() {
        stub = MediaStoreStub.install(tmp.root)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** Last month holds a memory on the 15th and one on the 20th, whose photo is marked (finished). */
    private fun launchHome(welcomeSeen: Boolean) {
        photo("a.png", y - 1, 15)
        photo("b.png", y - 1, 20)
        library()
        app.container.userManager.apply {
            isNotFirstGuide = true
            hasAgreedPrivacyPolicy = true
            isNotFirstUseApp = true
            // Decides whether On this day opens straight onto the lane or first shows its welcome,
            // whose Memory lane button the second test clicks.
            isNotFirstUserOnThisDay = welcomeSeen
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Two files indexed and no scan running means both photos are in the index before one is
        // marked.
        await { !repo.isScanning.value && runBlocking { repo.indexedCount() } == 2 }
        // The 20th's memory is marked kept, so its day reads as finished.
        runBlocking { repo.markSwipe(dayAlbum(20).photos.single().mediaId, keep = true) }
        click("On this day")
    }

    /** Waits for [cond], running the main looper's posted work (coroutine resumptions) meanwhile. */
    private fun await(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * TODAY key as year, month and day in one number, e.g. year 2023, month 6, day 20 gives
     * 20230620; it gathers photos of that day from other years.
     */
    private fun dayAlbum(day: Int) = runBlocking { repo.loadAlbum(AlbumType.TODAY, y * 10_000L + m * 100 + day, "") }

    private fun click(text: String) {
        await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun markedDays(): List<String> {
        // Scrolls the lane to last month's calendar, keyed c-year-month, so its days are composed.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("c-$y-$m")
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            .filter { it.toIntOrNull() != null }
    }

    /** Green level a third of the way from a day circle's left edge to its centre, clear of the number. */
    private fun fillGreen(day: String): Int {
        val b = compose.onNode(hasText(day) and hasClickAction()).fetchSemanticsNode().boundsInWindow
        var green = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            green = android.graphics.Color.green(bmp.getPixel((b.left + b.width / 6).toInt(), b.center.y.toInt()))
        }
        return green
    }

    private fun close() {
        // The only clickable node without text, taken as the lane's close button; onNode fails if
        // there is not exactly one.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun homeCardOpensSixMonthsAndADayReturnsToTheLane() {
        launchHome(welcomeSeen = true)
        // This hint shows when the lane is opened straight from the card.
        compose.onNodeWithText("You can go back as far as 6 months to a specific date").assertExists()
        val c = Calendar.getInstance()
        // This month and the five before, each found by its h-year-month key and its title.
        repeat(6) {
            val (yy, mm) = c.get(Calendar.YEAR) to c.get(Calendar.MONTH) + 1
            compose.onNode(hasScrollToKeyAction()).performScrollToKey("h-$yy-$mm")
            compose.onNodeWithText(formatYearMonthTitle(yy, mm)).assertExists()
            c.add(Calendar.MONTH, -1)
        }
        // Day statuses load after the lane opens, so wait until both memory days are clickable.
        await { markedDays().size == 2 }
        assertEquals(listOf("15", "20"), markedDays())
        // The finished 20th is filled greener than the 15th by more than 60 levels of 255.
        assertTrue(fillGreen("20") > fillGreen("15") + 60)

        compose.onNode(hasText("15") and hasClickAction()).performClick()
        await { compose.onAllNodes(hasText("1/1")).fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The lane reloads its day statuses on return: wait for them as on the first visit.
        await { markedDays() == listOf("15", "20") }
        close()
        compose.onNodeWithText("On this day").assertExists()
    }

    @Test
    fun afterASessionTheDayOpensOverHomeAndItsCompletionLeadsBack() {
        launchHome(welcomeSeen = false)
        // Not yet seen, so On this day first shows its welcome; the hint is absent after going
        // through it.
        click("Memory lane")
        compose.onNodeWithText("You can go back as far as 6 months to a specific date").assertDoesNotExist()
        await { markedDays().size == 2 }
        compose.onNode(hasText("15") and hasClickAction()).performClick()
        await { compose.onAllNodes(hasText("1/1")).fetchSemanticsNodes().isNotEmpty() }
        // Marks the 15th's photo for deletion and confirms; the stub then answers the system's
        // delete request with allow.
        compose.onNodeWithContentDescription("Delete").performClick()
        click("Delete 1 item")
        scenario.onActivity { stub.answer(it, allow = true) }
        click("Done")
        compose.onNodeWithText("You can go back as far as 6 months to a specific date").assertExists()
        // Deleting the only photo of the 15th leaves the 20th the single memory day.
        await { markedDays() == listOf("20") }
        close()
        compose.onNodeWithText("On this day").assertExists()
    }

    @Test
    fun dayStatusLeavesOutTheCalendarYearAndFinishesOnlyMemoryDays() = runBlocking {
        // Last month on the 10th a year back, on the 12th two years back and on the 14th this
        // year.
        photo("a.png", y - 1, 10)
        photo("b.png", y - 2, 12)
        photo("c.png", y, 14)
        library()
        repo.ensureIndexed(force = true)
        for (year in listOf(y - 2, y)) {
            // Kept marks on the photos from two years back and from this year.
            repo.markSwipe(repo.loadAlbum(AlbumType.MONTH, year * 100L + m, "").photos.single().mediaId, keep = true)
        }
        // Memory days are 10 and 12, since the 14th is in year y itself; the mark on the 14th
        // finishes nothing, so only 12 counts as finished.
        assertEquals(MemoryLaneMonthStatus(setOf(10, 12), setOf(12)), repo.memoryLaneDayStatus(y, m))
    }
}
