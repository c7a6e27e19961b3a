/*
 * Tests the organize track of the swipe screen and the collections sheet behind its More chip.
 * Tapping Favorites or an album chip changes the favourite flag or the folder of the current card,
 * b1.jpg, through MediaStore once a consent answer is given. The sheet pins, reorders by drag,
 * tags, unpins and creates albums. setUp writes five pictures under Pictures in three folders,
 * installs MediaStoreStub on the public storage root, launches MainActivity and opens Recents. The
 * helpers read state in three ways: column queries the content resolver, pinnedTitles reads the
 * collection repository, and track lists the selectable chips by their x position.
 */
package com.lorletia.swipenow.ui.swipe

import android.Manifest
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The organize track on the swipe screen (Recents, newest first: Beach/b1.jpg), with the pictures in
 * the albums Beach and Party (pinned by the first sync) and Trips, on the MediaStore stand-in.
 */
@RunWith(AndroidJUnit4::class)
class SwipeOrganizeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SwipeNowApp>()
    /** The stand-in's folder is the one the app lists public album folders in. */
    private val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!
    private lateinit var stub: MediaStoreStub
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeDb() {
        // The activity goes first, so none of its work is left running on the database.
        scenario.close()
        dropDatabase()
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        app.container.userManager.apply {
            isNotFirstGuide = true
            hasAgreedPrivacyPolicy = true
            isNotFirstUseApp = true
        }
        // Each index i makes its file i+1 minutes old, so b1 is the newest (the first Recents
        // card) and t1 the oldest; Beach and Party hold two pictures each and Trips holds one.
        listOf("Beach/b1", "Beach/b2", "Party/p1", "Party/p2", "Trips/t1").forEachIndexed { i, name ->
            File(root, "Pictures/$name.jpg").apply {
                parentFile!!.mkdirs()
                writeBytes(ByteArray(100))
                setLastModified(System.currentTimeMillis() - 60_000L * (i + 1))
            }
        }
        // The returned stub is kept for answer, which replies to the app's write requests.
        stub = MediaStoreStub.install(root)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Home must show all five photos before Recents is opened; the Party chip appearing means
        // the organize track has loaded.
        waitText("5 photos")
        compose.onAllNodesWithText("Recents")[0].performClick()
        waitText("Party")
    }

    /**
     * Polls the semantics tree until some node has this exact text, and fails after 30 seconds.
     */
    private fun waitText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000, check)

    /**
     * Reads one MediaStore column for the row with this display name, or null when no row matches;
     * use closes the cursor.
     */
    private fun column(name: String, column: String): String? = app.contentResolver.query(
        MediaStore.Files.getContentUri("external"), arrayOf(column), "_display_name = ?", arrayOf(name), null,
    )!!.use { if (it.moveToFirst()) it.getString(0) else null }

    /** Plays the user on the write request, once the app has launched it. */
    private fun answer(allow: Boolean) {
        // The activity's shadow keeps lastIntentSenderRequest null until the app launches its
        // write request, so answer must come after the tap that triggers the write.
        waitFor {
            var sent = false
            scenario.onActivity { sent = shadowOf(it).lastIntentSenderRequest != null }
            sent
        }
        // stub.answer completes that request for the activity, either allowing or refusing the
        // write.
        scenario.onActivity { stub.answer(it, allow) }
    }

    /**
     * runBlocking holds the test thread on the suspend call; titles come back in pinned order,
     * which the drag test relies on.
     */
    private fun pinnedTitles() = runBlocking { app.container.collectionRepository.pinned().map { it.title } }

    /** The album's row in the collections sheet (the track's chip has no photo count). */
    private fun rowMatcher(title: String, count: Int) = hasText(title) and hasText("$count photos")

    private fun row(title: String, count: Int) = compose.onNode(rowMatcher(title, count))

    /** A chip of the organize track drawn as selected. */
    private fun selected(text: String) = compose.onAllNodes(hasText(text) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    /** The organize track's chips (the only selectable nodes) from left to right. */
    private fun track() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        .fetchSemanticsNodes().sortedBy { it.positionInRoot.x }
        .map { it.config[SemanticsProperties.Text].joinToString(" ") }

    /** Waits for the track to show these pinned albums; their reload is the last step of a sheet action. */
    private fun waitTrack(vararg albums: String) = waitFor { track() == listOf("Favorites", *albums, "More") }

    /** Opens the collections sheet and waits for its rows, read once the library is synced. */
    private fun openSheet(title: String, count: Int) {
        // The wait needs one node with both the title and the count, so a stale count keeps it
        // waiting.
        compose.onNodeWithText("More").performClick()
        waitFor { compose.onAllNodes(rowMatcher(title, count)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun input(text: String, confirm: String) {
        // An empty text skips typing, so the confirm button is pressed on an empty field.
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText(confirm).performClick()
    }

    @Test
    fun favouriteAfterConsentThenOff() {
        // b1.jpg is the current card, so its IS_FAVORITE column is the one the chip changes.
        compose.onNodeWithText("Favorites").performClick()
        answer(true)
        waitFor { selected("Favorites") }
        // The column comes back as text, "1" after the request is allowed.
        assertEquals("1", column("b1.jpg", MediaStore.MediaColumns.IS_FAVORITE))
        // The second tap turns the favourite off without an answer call, so no new request is
        // awaited.
        compose.onNodeWithText("Favorites").performClick()
        waitFor { !selected("Favorites") }
        assertEquals("0", column("b1.jpg", MediaStore.MediaColumns.IS_FAVORITE))
    }

    @Test
    fun movesIntoOtherAlbumAndTappingAgainTakesItOut() {
        // b1 lives in Beach, so Beach's chip is selected before any move.
        waitFor { selected("Beach") }
        compose.onNodeWithText("Party").performClick()
        answer(true)
        waitFor { selected("Party") && !selected("Beach") }
        // RELATIVE_PATH now names Party's folder, ending with a slash.
        assertEquals("Pictures/Party/", column("b1.jpg", MediaStore.MediaColumns.RELATIVE_PATH))
        // The selected chip's tap takes the picture out, back to the folder it came from.
        compose.onNodeWithText("Party").performClick()
        waitFor { selected("Beach") && !selected("Party") }
        assertEquals("Pictures/Beach/", column("b1.jpg", MediaStore.MediaColumns.RELATIVE_PATH))
        // The move leaves no copy of b1 in Party's folder on disk.
        assertFalse(File(root, "Pictures/Party/b1.jpg").exists())
    }

    @Test
    fun sheetShowsCountsAfterMove() {
        compose.onNodeWithText("Party").performClick()
        answer(true)
        waitFor { selected("Party") }
        // After b1 moves, Party holds 3 photos and Beach 1, from 2 each.
        openSheet("Party", 3)
        row("Beach", 1).assertExists()
    }

    @Test
    fun sheetPinsAndReordersByDrag() {
        // Trips starts unpinned; tapping its row pins it at the end of the track.
        openSheet("Trips", 1)
        row("Trips", 1).performClick()
        waitTrack("Beach", "Party", "Trips")
        val trips = row("Trips", 1)
        // The row's top before the drag, in root coordinates, to compare with its top after three
        // moves.
        val top = trips.getUnclippedBoundsInRoot().top
        // Long-press Trips' drag handle (at the row's end) and drag it up, past one row: it stays under the finger.
        trips.performTouchInput {
            // 30dp in from the right edge lands on the drag handle, and holding for one second
            // makes it a long press.
            down(centerRight - Offset(30.dp.toPx(), 0f))
            advanceEventTime(1_000)
            // Three steps of 28dp move the finger 84dp up.
            repeat(3) { moveBy(Offset(0f, -28.dp.toPx())) }
        }
        // The row must have followed the finger: its top is 84dp higher, within 0.5dp.
        assertEquals((top - 84.dp).value, trips.getUnclippedBoundsInRoot().top.value, 0.5f)
        // A fourth step, 112dp in all, followed by release drops Trips above both Beach and Party.
        trips.performTouchInput { moveBy(Offset(0f, -28.dp.toPx())); up() }
        waitTrack("Trips", "Beach", "Party")
        // The new order is stored in the repository, not only drawn.
        assertEquals(listOf("Trips", "Beach", "Party"), pinnedTitles())
    }

    @Test
    fun sheetTagsUnpinsAndCreatesAlbum() {
        openSheet("Beach", 2)
        // Swiping the row right shows its Tag action.
        row("Beach", 2).performTouchInput { swipeRight() }
        compose.onAllNodesWithText("Tag")[0].performClick() // Beach's row is the first
        // The emoji becomes a prefix of the chip's text, as in "🏖 Beach".
        input("🏖", "Save")
        waitTrack("🏖 Beach", "Party")
        // Swiping left shows Unpin.
        row("Party", 2).performTouchInput { swipeLeft() }
        // Index 1 picks the second Unpin, which belongs to Party's row.
        compose.onAllNodesWithText("Unpin")[1].performClick()
        waitTrack("🏖 Beach")
        // An empty name is refused.
        compose.onNodeWithText("Create new album").performClick()
        input("", "Create")
        compose.waitForIdle()
        // Only Beach is still pinned: the refused create added nothing, and the stored title has
        // no tag prefix.
        assertEquals(listOf("Beach"), pinnedTitles())
        compose.onNodeWithText("Create new album").performClick()
        input("Road", "Create")
        waitTrack("🏖 Beach", "Road")
        // Creating Road also makes its folder under Pictures.
        assertTrue(File(root, "Pictures/Road").isDirectory)
    }
}
