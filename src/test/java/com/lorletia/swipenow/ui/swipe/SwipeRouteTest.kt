/*
 * Tests the swipe screen end to end from home: marking cards by swipe or button, undo, the confirm
 * list, deletion through a consent request, completion counts, finished months, the empty state,
 * the Random kind picker and the On this day welcome. Each test writes its files under DCIM/Camera
 * in a temporary folder. launch then installs MediaStoreStub on that folder, starts MainActivity
 * and taps the album on home. The card counter "n/total" is how the tests wait for a card to move
 * on, and stub.answer plays the user on delete requests.
 */
package com.lorletia.swipenow.ui.swipe

import android.Manifest
import android.text.format.Formatter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The swipe screen as the app opens it from home, over the MediaStore stand-in. */
@RunWith(AndroidJUnit4::class)
class SwipeRouteTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SwipeNowApp>()
    private lateinit var stub: MediaStoreStub
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        dropDatabase()
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Set before each launch so that home is the first screen.
        app.container.userManager.apply {
            isNotFirstGuide = true
            hasAgreedPrivacyPolicy = true
            isNotFirstUseApp = true
        }
    }

    /**
     * The byte count becomes the size reported as saved after deletion; the modification time sets
     * the order and the month or day the file falls in.
     */
    private fun file(name: String, size: Int, time: Long) = File(tmp.root, "DCIM/Camera/$name").apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size))
        setLastModified(time)
    }

    /** Three items in Recents, newest first: a.jpg, b.jpg, c.mp4 (1000, 2000, 3000 bytes). */
    private fun recents(): List<File> = listOf("a.jpg", "b.jpg", "c.mp4").mapIndexed { i, name ->
        file(name, 1000 * (i + 1), System.currentTimeMillis() - 60_000L * (i + 1))
    }

    /**
     * count, when given, first waits for home's "n photos" total; null skips that wait, as for an
     * empty library.
     */
    private fun launch(album: String, count: Int?) {
        stub = MediaStoreStub.install(tmp.root)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        count?.let { waitText("$it photos") }
        waitText(album)
        // [0] takes the first node carrying the album's name when home shows it more than once.
        compose.onAllNodesWithText(album)[0].performClick()
    }

    /**
     * substring lets callers match part of a node's text.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Marks every card with the buttons, true = keep. */
    private fun mark(vararg keep: Boolean) = keep.forEachIndexed { i, k ->
        waitText("${i + 1}/${keep.size}")
        // Each mark waits for card i+1's counter so the click lands on that card; for example,
        // mark(false, true) waits for 1/2 and deletes, then waits for 2/2 and keeps.
        click(if (k) "Keep" else "Delete")
    }

    @Test
    fun swipesRecallsAndFinishesWithMarks() {
        recents()
        launch("Recents", 3)
        waitText("1/3")
        // Swiping right keeps a.jpg and swiping left marks b.jpg for deletion.
        compose.onNodeWithContentDescription("a.jpg").performTouchInput { swipeRight() }
        waitText("2/3")
        compose.onNodeWithContentDescription("b.jpg").performTouchInput { swipeLeft() }
        waitText("3/3")
        // Undo goes back to card 2 and clears b's mark; Delete then sets it again, and c is kept.
        click("Undo")
        waitText("2/3")
        click("Delete")
        waitText("3/3")
        click("Keep")
        // The single delete mark gives the confirm button its count.
        waitText("Delete 1 item")
        // The confirm list shows each item's mark, so there are two Keep nodes and one Delete
        // node.
        assertEquals(2, compose.onAllNodesWithContentDescription("Keep").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size)
    }

    @Test
    fun confirmToggleThenAllowedDeleteShowsCompletion() {
        val files = recents()
        launch("Recents", 3)
        mark(true, true, true)
        waitText("Done")
        // Tapping b's thumbnail turns its mark to delete, which gives "Delete 1 item".
        compose.onNodeWithContentDescription("b.jpg").performClick()
        waitText("Delete 1 item")
        compose.onNodeWithText("Delete 1 item").performClick()
        // The stub allows the delete request that the button sent.
        scenario.onActivity { stub.answer(it, true) }
        waitText("1 photos deleted")
        compose.onNodeWithText("2 photos kept").assertExists()
        // b.jpg is 2000 bytes, formatted the same way as in the saved line.
        val size = Formatter.formatShortFileSize(app, 2000)
        compose.onNodeWithText("$size saved", substring = true).assertExists()
        // Only b.jpg, the second file, is gone from disk, and the provider has two rows left.
        assertEquals(listOf(true, false, true), files.map { it.exists() })
        assertEquals(2, app.contentResolver.query(MEDIA, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun deniedDeleteKeepsFiles() {
        val files = recents()
        launch("Recents", 3)
        mark(false, true, true)
        compose.onNodeWithText("Delete 1 item").performClick()
        // When the request is refused, the confirm button stays and every file remains.
        scenario.onActivity { stub.answer(it, false) }
        compose.waitForIdle()
        compose.onNodeWithText("Delete 1 item").assertExists()
        assertTrue(files.all { it.exists() })
    }

    @Test
    fun keepAllMarksAlbumFinishedOnHome() {
        // A time two months back falls in a month album of its own, named in the US "MMM yyyy"
        // form.
        val earlier = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        listOf("e1.jpg", "e2.jpg").forEach { file(it, 10, earlier) }
        val month = SimpleDateFormat("MMM yyyy", Locale.US).format(earlier)
        launch(month, 2)
        mark(true, true)
        // Done, after both are kept, returns to home, where Random shows.
        compose.onNodeWithText("Done").performClick()
        waitText("Random")
        // Finished months are what the VIP-only filter hides.
        app.container.userManager.setVip(true)
        // The first node with the Button role is taken as the filter control.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
        waitText("Hide completed months")
        compose.onNodeWithText("Hide completed months").performClick()
        // The month's entry leaves home once completed months are hidden.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(month).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun emptyRecentsShowsEmptyState() {
        // With no files written, Recents is opened without waiting for a total.
        launch("Recents", null)
        waitText("No photos")
        compose.onNodeWithText("Done").assertExists()
    }

    @Test
    fun randomOffersExistingKindsAndStarts() {
        recents()
        // The picker enables only kinds that exist: two JPEGs and one MP4, no screenshots; Photos
        // then gives a two-card session.
        launch("Random", 3)
        waitText("Photos")
        compose.onNodeWithText("Screenshots").assertIsNotEnabled()
        compose.onNodeWithText("Videos").assertIsEnabled()
        compose.onNodeWithText("Anything").assertIsEnabled()
        compose.onNodeWithText("Photos").performClick()
        waitText("1/2")
    }

    @Test
    fun onThisDayWelcomesOnce() {
        // A file exactly three years old today falls on this day.
        file("y.jpg", 10, Calendar.getInstance().apply { add(Calendar.YEAR, -3) }.timeInMillis)
        launch("On this day", 1)
        waitText("Refresh your memories on this day")
        compose.onNodeWithText("SwipeNow!").performClick()
        waitText("1/1")
        // Back returns to home; opening the album again skips the welcome, which shows only the
        // first time.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("On this day")
        compose.onAllNodesWithText("On this day")[0].performClick()
        waitText("1/1")
        assertFalse(compose.onAllNodesWithText("Refresh your memories on this day").fetchSemanticsNodes().isNotEmpty())
    }

    private companion object {
        /**
         * The files table of external storage, used to count the rows left after deletion.
         */
        val MEDIA = android.provider.MediaStore.Files.getContentUri("external")
    }
}
