/*
 * Checks how CollectionRepository.syncFromMediaStore merges folders and MediaStore buckets into
 * album rows. Each test writes files under the public external storage root, installs
 * MediaStoreStub over that root and syncs into an in-memory Room database, then reads albums back
 * through pinned and unpinned. Albums are told apart by bucket id: a MediaStore bucket's id comes
 * from bucket, while a folder with no media yet has an id of folder: plus its relative path.
 */
package com.lorletia.swipenow.data.repo

import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.data.db.SwipeNowDatabase
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.stubs.MediaStoreStub
import com.lorletia.swipenow.user.UserManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules syncFromMediaStore merges albums by, over the MediaStore stand-in on external storage. */
@RunWith(AndroidJUnit4::class)
class CollectionSyncTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /** The stand-in's folder is the one the app lists public album folders in. */
    private val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!
    /**
     * Main-thread queries are allowed because runBlocking runs the repository's DAO calls on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, SwipeNowDatabase::class.java).allowMainThreadQueries().build()
    private val repo = CollectionRepository(app, db.collectionDao(), db.photoRelationDao(), db.photoDao(), UserManager(app))

    @After fun close() = db.close()

    /**
     * Ten bytes each, so every file is non-empty; parent folders are created first.
     */
    private fun files(vararg paths: String) = paths.map { File(root, it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) } }

    /**
     * Bucket id the tests expect for a folder: the hash of its lowercased path, so Pictures/Beach
     * and pictures/beach give the same id.
     */
    private fun bucket(folder: String) = folder.lowercase().hashCode().toString()

    private fun titles(albums: List<UserAlbum>) = albums.map { it.title }

    @Test
    fun firstSyncSeedsTwoUserAlbumsOnlyOnce() = runBlocking {
        files("DCIM/Camera/c.jpg", "Pictures/Beach/b.jpg", "Pictures/Party/p.jpg", "Pictures/Trips/t.jpg")
        MediaStoreStub.install(root)
        repo.syncFromMediaStore()
        // Camera is a system album, so the seeds are the next two user albums in scan order.
        assertEquals(listOf("Beach", "Party"), titles(repo.pinned()))
        repo.unpin(bucket("Pictures/Beach"))
        // The seeding does not repeat: with Beach unpinned, Trips stays unpinned and Party is the
        // only pin.
        repo.syncFromMediaStore()
        assertEquals(listOf("Party"), titles(repo.pinned()))
    }

    @Test
    fun folderRowGivesWayToMediaStoreBucketOfSameTitle() = runBlocking {
        files("Pictures/Beach/b.jpg")
        File(root, "Pictures/Empty").mkdirs()
        File(root, "DCIM/Camera").mkdirs()
        val stub = MediaStoreStub.install(root)
        repo.syncFromMediaStore()
        // A folder without media is an album of its own; DCIM/Camera is not; Beach comes once, from MediaStore.
        assertEquals(
            setOf(bucket("Pictures/Beach"), "folder:Pictures/Empty"),
            (repo.pinned() + repo.unpinned()).map { it.bucketId }.toSet(),
        )
        repo.unpin(bucket("Pictures/Beach"))
        // Registers the new file with the stub so the next sync finds a MediaStore bucket for
        // Empty.
        stub.add(files("Pictures/Empty/e.jpg").single())
        repo.syncFromMediaStore()
        // The folder row is dropped, and its pin goes on with the MediaStore bucket of that title.
        assertEquals(listOf(bucket("Pictures/Empty")), repo.pinned().map { it.bucketId })
        assertEquals(listOf(bucket("Pictures/Beach")), repo.unpinned().map { it.bucketId })
    }

    @Test
    fun relationFollowsNewAlbumIntoItsMediaStoreBucket() = runBlocking {
        files("Download/b.jpg")
        // With writeNeedsConsent off, the membership calls below complete without a consent answer
        // to the stub.
        MediaStoreStub.install(root).writeNeedsConsent = false
        val photo = PhotoItem(1, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), 0, 2024, 1, 1, 0)
        assertTrue(repo.createAlbum("Road"))
        val road = repo.pinned().single { it.title == "Road" }
        // Before it holds any media the new album is a folder row under Pictures.
        assertEquals("folder:Pictures/Road", road.bucketId)
        assertEquals(AlbumMembershipResult.Success, repo.setAlbumMembershipResult(true, photo, road))
        // Adding the photo moved its file from Download into the album's folder.
        assertTrue(File(root, "Pictures/Road/b.jpg").exists())
        repo.syncFromMediaStore()
        // The album is now the MediaStore bucket "Road"; the relation and the pin moved with it.
        val pinned = repo.pinned()
        assertEquals(bucket("Pictures/Road"), pinned.single { it.title == "Road" }.bucketId)
        // resolveSelectedBucketId finds the relation under the new MediaStore id, not the folder
        // id it was made with.
        assertEquals(bucket("Pictures/Road"), repo.resolveSelectedBucketId(photo.mediaId, pinned))
        // Taking it out restores the folder it came from, one level deep as it was.
        assertEquals(AlbumMembershipResult.Success, repo.setAlbumMembershipResult(false, photo, road))
        assertTrue(File(root, "Download/b.jpg").exists())
        assertNull(repo.relatedBucketId(photo.mediaId))
        // The same through the repository's own member: the folder it came from is kept with the relation.
        assertEquals(AlbumMembershipResult.Success, repo.setAlbumMembership(photo, road, isAdd = true))
        assertTrue(File(root, "Pictures/Road/b.jpg").exists())
        assertEquals(AlbumMembershipResult.Success, repo.setAlbumMembership(photo, road, isAdd = false))
        assertTrue(File(root, "Download/b.jpg").exists())
    }
}
