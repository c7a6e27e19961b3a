/*
 * Launches MainActivity with the guide, consent and first use already passed and media access
 * granted, over MediaStoreStub in a temporary folder holding four pictures. Each test waits for
 * home's text to appear, reads the vertical order of album titles by their top bounds, and drives
 * the sort menu; the looper is idled inside every wait so debounced work and scan results reach
 * the screen.
 */
package com.lorletia.swipenow.ui.home

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home as MainActivity opens it, over the MediaStore stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1500dp") // tall enough for every album card
class HomeRouteTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SwipeNowApp>()
    private lateinit var stub: MediaStoreStub
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun ago(field: Int, amount: Int) = Calendar.getInstance().apply { add(field, -amount) }
    private val earlier = ago(Calendar.MONTH, 2)
    private val pastYear = ago(Calendar.YEAR, 4)
    /**
     * Home's month titles in US English, e.g. Mar 2024.
     */
    private fun title(c: Calendar) = SimpleDateFormat("MMM yyyy", Locale.US).format(c.time)

    private fun picture(name: String, c: Calendar) = File(tmp.root, "DCIM/Camera/$name").apply {
        parentFile!!.mkdirs()
        // Non-empty content; the date comes from setLastModified.
        writeBytes(ByteArray(100))
        setLastModified(c.timeInMillis)
    }

    /** This month (Recents), two pictures two months ago, one on today's date four years ago. */
    @Before
    fun launch() {
        // An hour ago is this month, shown under Recents, not as a month album.
        picture("now.jpg", ago(Calendar.HOUR, 1))
        picture("e1.jpg", earlier)
        picture("e2.jpg", earlier)
        picture("y.jpg", pastYear)
        stub = MediaStoreStub.install(tmp.root)
        shadowOf(app)
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        app.container.userManager.apply {
            isNotFirstGuide = true
            hasAgreedPrivacyPolicy = true
            isNotFirstUseApp = true
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The oldest month's title shows only once the scan has finished and home lists every
        // month.
        waitText(title(pastYear))
    }

    /** The activity and the database singleton would otherwise outlive the test. */
    @After
    fun tearDown() {
        scenario.close()
        // After the activity is closed, so its cancelled work no longer touches the database.
        dropDatabase()
    }

    /** Runs the main looper on (debounces, results of the background scans) while waiting. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Polls for up to 30 s, idling the looper each time round.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000) { idle(); check() }

    private fun waitText(text: String, shown: Boolean = true) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * Top edge in the root, used to compare the order of two titles on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    /** Opens the sort menu (the first icon button of the header) and picks [choice]. */
    private fun menu(choice: String) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
        waitText(choice)
        compose.onNodeWithText(choice).performClick()
        // The menu counts as closed once its Oldest entry is gone.
        waitText("Oldest", shown = false)
    }

    @Test
    fun listsSpecialAlbumsAndMonthsWithCounts() {
        // 2 photos is the count of the month two months back.
        listOf("Recents", "Random", "On this day", title(earlier), "2 photos").forEach(::waitText)
        // Newest first by default: two months ago sits above four years ago.
        assertTrue(top(title(earlier)) < top(title(pastYear)))
    }

    @Test
    fun addedPictureShowsAfterLibraryChange() {
        val added = ago(Calendar.MONTH, 6)
        // The stub is told of the new file, which home picks up as a library change.
        stub.add(picture("new.jpg", added))
        waitText(title(added))
    }

    @Test
    fun tappingMonthOpensItsSwipeSession() {
        compose.onNodeWithText(title(earlier)).performClick()
        // 1/2 is the swipe screen's position over the month's two photos.
        waitText("1/2")
    }

    @Test
    fun sortChoiceWithoutVipLeavesOrder() {
        menu("Oldest")
        // No condition to wait for, so the looper runs a while to let any reorder land before the
        // check.
        repeat(20) { idle(); Thread.sleep(20) }
        assertTrue(top(title(earlier)) < top(title(pastYear)))
    }

    @Test
    fun oldestReordersMonthsForVip() {
        // With VIP set, the Oldest choice puts four years ago above two months ago.
        app.container.userManager.setVip(true)
        menu("Oldest")
        waitFor { top(title(pastYear)) < top(title(earlier)) }
    }

    @Test
    fun hideCompletedHidesFinishedMonthForVip() {
        val repo = app.container.photoRepository
        // Month key as year times 100 plus month, e.g. 202003 for March 2020.
        val key = pastYear.get(Calendar.YEAR) * 100L + pastYear.get(Calendar.MONTH) + 1
        // Finishing every photo of that month makes it the completed one the menu choice hides.
        runBlocking { repo.finalizeKept(repo.loadAlbum(AlbumType.MONTH, key, "").photos) }
        app.container.userManager.setVip(true)
        menu("Hide completed months")
        waitText(title(pastYear), shown = false)
        waitText(title(earlier))
    }
}
