/*
 * Runs PhotoRepository against MediaStoreStub over the external storage root, with files dated by
 * their last-modified time relative to today. Tests index the files, then check the home list as
 * (title, count, markedCount) triples: Recents, Random and Today first, then one album per past
 * month. Marks from markSwipe, finalizeKept, removeByIds and reconcileWithMediaStore each change
 * those counts, and a forced rescan must keep them.
 */
package com.lorletia.swipenow.data.repo

import android.Manifest
import android.os.Environment
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.data.db.SwipeNowDatabase
import com.lorletia.swipenow.data.media.MediaStoreScanner
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The photo index in Room over the MediaStore stand-in: home albums, marks, finishing and pruning. */
@RunWith(AndroidJUnit4::class)
class PhotoRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SwipeNowApp>()
    private val root = Environment.getExternalStorageDirectory()
    private val db = Room.inMemoryDatabaseBuilder(app, SwipeNowDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Used by the tests other than the first, which takes app.container.photoRepository instead.
     */
    private val repo = PhotoRepository(app, db.photoDao(), MediaStoreScanner(app))
    private val now = Calendar.getInstance()
    /**
     * Two and three months back, so both are past months with albums of their own.
     */
    private val a = monthsAgo(2)
    private val b = monthsAgo(3)
    // Four years back keeps today's month and day, 29 February included.
    private val earlier = (now.clone() as Calendar).apply { add(Calendar.YEAR, -4) }

    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    @After fun close() = db.close()

    /**
     * Pinned to the 15th, away from either end of the month, so the file's date falls in the
     * intended month.
     */
    private fun monthsAgo(n: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 15); add(Calendar.MONTH, -n) }

    private fun file(path: String, at: Calendar) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)); setLastModified(at.timeInMillis) }

    /**
     * Matches the month-name lambda home passes, e.g. March 2024 gives 2024-3; Calendar months
     * start at 0.
     */
    private fun title(c: Calendar) = "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}"

    /**
     * Album key of a month, year times 100 plus month: March 2024 is 202403.
     */
    private fun monthKey(c: Calendar) = c.get(Calendar.YEAR) * 100L + c.get(Calendar.MONTH) + 1

    private suspend fun home(r: PhotoRepository, sort: SortType = SortType.LATEST, page: Int = 0, pageSize: Int = 20) =
        r.loadHomeAlbums(sort, page, pageSize, "Recents", "Random", "Today") { y, m -> "$y-$m" }

    private suspend fun counts(r: PhotoRepository) = home(r).map { Triple(it.title, it.count, it.markedCount) }

    /**
     * Seven files: two this month, three in month a (one a video), one in month b and one on
     * today's date four years ago.
     */
    private fun library() {
        file("DCIM/Camera/new.jpg", now)
        file("DCIM/Camera/new.mp4", now)
        file("DCIM/Camera/a1.jpg", a)
        file("DCIM/Camera/a2.jpg", a)
        file("DCIM/Camera/a3.mp4", a)
        file("DCIM/Camera/b1.jpg", b)
        file("Pictures/Old/old.jpg", earlier)
    }

    @Test
    fun appRepositoryIndexesMarksFinishesAndPrunes() = runBlocking {
        library()
        val stub = MediaStoreStub.install(root)
        val r = app.container.photoRepository
        // Cleared off the test thread, which Robolectric runs as the main thread, so ensureIndexed
        // starts from an empty index.
        withContext(Dispatchers.IO) { SwipeNowDatabase.get(app).clearAllTables() }
        r.ensureIndexed()
        // Images and videos both count: all seven files. Today then holds the one file from four
        // years ago on this date.
        assertEquals(7, r.indexedCount())
        // The current month has no album of its own; its items are in Recents.
        assertEquals(
            listOf(Triple("Recents", 2, 0), Triple("Random", 0, 0), Triple("Today", 1, 0),
                Triple(title(a), 3, 0), Triple(title(b), 1, 0), Triple(title(earlier), 1, 0)),
            counts(r),
        )
        val recent = r.loadAlbum(AlbumType.RECENTS, 1L, "Recents").photos.first()
        r.markSwipe(recent.mediaId, keep = false)
        // A delete mark counts as marked in Recents' home entry; undoMark takes it back to zero.
        assertEquals(1, home(r).first().markedCount)
        r.undoMark(recent.mediaId)
        assertEquals(0, home(r).first().markedCount)

        // The first three photos of month a, in the order loadAlbum returns them.
        val (gone, kept1, kept2) = r.loadAlbum(AlbumType.MONTH, monthKey(a), "a").photos
        r.markSwipe(gone.mediaId, keep = false)
        r.markSwipe(kept1.mediaId, keep = true)
        // Both a keep and a delete mark count, so marked is 2 of 3.
        assertEquals(Triple(title(a), 3, 2), counts(r)[3])
        // As the confirm screen does once MediaStore deleted the marked item.
        stub.remove(gone.uri)
        r.removeByIds(listOf(gone.mediaId))
        // finalizeKept gets the two photos left after removal.
        r.finalizeKept(r.loadAlbum(AlbumType.MONTH, monthKey(a), "a").photos)
        val month = r.loadAlbum(AlbumType.MONTH, monthKey(a), "a")
        // Finished photos are no longer counted as marked: count 2, marked 0, finished 2.
        assertEquals(listOf(2, 0, 2), listOf(month.count, month.markedCount, month.finishedCount))
        assertEquals(setOf(kept1.mediaId, kept2.mediaId), month.photos.map { it.mediaId }.toSet())

        stub.remove(r.loadAlbum(AlbumType.MONTH, monthKey(b), "b").photos.single().uri)
        // reconcileWithMediaStore returns 1 to 0 after one item vanished from the stub, and month
        // b leaves the home list.
        assertEquals(1 to 0, r.reconcileWithMediaStore())
        assertEquals(
            listOf(Triple("Recents", 2, 0), Triple("Random", 0, 0), Triple("Today", 1, 0),
                Triple(title(a), 2, 0), Triple(title(earlier), 1, 0)),
            counts(r),
        )
    }

    @Test
    fun monthPagesSkipTheCurrentMonthAndStayFull() = runBlocking {
        // One file now and one in each of the four months before.
        file("DCIM/Camera/now.jpg", now)
        (1..4).forEach { file("DCIM/Camera/m$it.jpg", monthsAgo(it)) }
        MediaStoreStub.install(root)
        repo.ensureIndexed()
        // Page 0 gives three of its five places to the special albums; the current month is skipped.
        assertEquals(
            listOf("Recents", "Random", "Today", title(monthsAgo(1)), title(monthsAgo(2))),
            home(repo, pageSize = 5).map { it.title },
        )
        // OLDEST reverses the month order; drop(3) skips the special albums.
        assertEquals(listOf(title(monthsAgo(4)), title(monthsAgo(3))), home(repo, SortType.OLDEST, 0, 5).drop(3).map { it.title })
        // Page 1 goes on after the two months of page 0 and skips the current month at its end.
        assertEquals(listOf(title(monthsAgo(2)), title(monthsAgo(1))), home(repo, SortType.OLDEST, 1, 5).map { it.title })
    }

    @Test
    fun marksAndFinishedStateSurviveAFullRescan() = runBlocking {
        library()
        // Dated before the month pass's first year: only the catch-up pass reaches it (filed under today).
        file("DCIM/Camera/film.jpg", (now.clone() as Calendar).apply { set(Calendar.YEAR, 1990) })
        MediaStoreStub.install(root)
        repo.ensureIndexed()
        val (marked, finished, plain) = repo.loadAlbum(AlbumType.MONTH, monthKey(a), "a").photos
        repo.markSwipe(marked.mediaId, keep = false)
        // Finishes one photo without marking it first.
        repo.finalizeKept(listOf(finished))
        val film = repo.loadAlbum(AlbumType.RECENTS, 1L, "r").photos.single { it.fileName == "film.jpg" }
        repo.markSwipe(film.mediaId, keep = false)
        // force rescans every file although the index is already filled.
        repo.ensureIndexed(force = true)
        assertEquals(true, repo.loadAlbum(AlbumType.RECENTS, 1L, "r").photos.single { it.mediaId == film.mediaId }.deleted)
        val after = repo.loadAlbum(AlbumType.MONTH, monthKey(a), "a").photos.associateBy { it.mediaId }
        assertEquals(true, after.getValue(marked.mediaId).deleted)
        assertEquals(true, after.getValue(finished.mediaId).isFinished)
        // Only marked photos carry a deleted value; plain has none.
        assertNull(after.getValue(plain.mediaId).deleted)
        // Home still counts the one marked photo of month a after the rescan.
        assertEquals(1, home(repo).single { it.title == title(a) }.markedCount)
    }

    @Test
    fun onThisDayLeavesOutTheGivenYear() = runBlocking {
        library()
        file("DCIM/Camera/today.jpg", now)
        MediaStoreStub.install(root)
        repo.ensureIndexed()
        // Asked for today's date in the current year, so today.jpg and the other current-year
        // files are left out and only the four-years-ago file remains.
        val album = repo.loadOnThisDayForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), "t")
        assertEquals(listOf(earlier.get(Calendar.YEAR)), album.photos.map { it.year })
    }
}
