/*
 * Tests SwipeViewModel's session state directly, over Recents marks that the repository already
 * holds. setUp writes three JPEGs that are one, two and three minutes old, installs
 * MediaStoreStub, indexes them and keeps their media ids in Recents order. session builds a view
 * model for Recents, and await idles the main looper in a loop until loading ends.
 */
package com.lorletia.swipenow.ui.swipe

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SwipeViewModel's session rules over marks stored by earlier visits. */
@RunWith(AndroidJUnit4::class)
class SwipeViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<SwipeNowApp>()
    private val repo get() = app.container.photoRepository
    private lateinit var ids: List<Long>

    @After
    fun dropDb() = dropDatabase()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        (1..3).forEach { i ->
            File(tmp.root, "DCIM/$i.jpg").apply {
                parentFile!!.mkdirs()
                writeBytes(ByteArray(10))
                setLastModified(System.currentTimeMillis() - 60_000L * i)
            }
        }
        MediaStoreStub.install(tmp.root)
        runBlocking { repo.ensureIndexed() }
        // ids[0] is 1.jpg, the newest file.
        ids = runBlocking { repo.loadAlbum(com.lorletia.swipenow.domain.AlbumType.RECENTS, 1, "").photos.map { it.mediaId } }
    }

    private fun session(): SwipeViewModel = SwipeViewModel(repo, app.container.userManager, "RECENTS", 1, "Recents").also {
        await(it) { !isLoading }
    }

    /**
     * Idles the main looper every 10ms until cond holds on the current state, and fails with that
     * state after 10 seconds.
     */
    private fun await(vm: SwipeViewModel, cond: SwipeUiState.() -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!vm.state.value.cond()) {
            check(System.currentTimeMillis() < end) { "timeout: ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun sessionStartsAfterEarlierMarksAndRecallStaysInIt() {
        // ids[1] is marked before the session opens.
        runBlocking { repo.markSwipe(ids[1], keep = true) }
        val vm = session()
        val s = vm.state.value
        // Earlier marks come first: ids[1] leads, the unmarked ones follow in Recents order, and
        // index 1 points to the first unmarked card.
        assertEquals(listOf(ids[1], ids[0], ids[2]), s.photos.map { it.mediaId })
        assertEquals(1, s.index)
        // At the start there is nothing to recall, because the earlier mark lies before the
        // session.
        assertFalse(s.canRecall)
        vm.tryAct(keep = false)
        assertEquals(2, vm.state.value.index)
        // The second recall does nothing: the session stops at index 1, leaving photos[1] unmarked
        // and the earlier keep, deleted == false, in place.
        vm.recall()
        vm.recall()
        assertEquals(1, vm.state.value.index)
        assertNull(vm.state.value.photos[1].deleted)
        assertEquals(false, vm.state.value.photos[0].deleted)
    }

    @Test
    fun allMarkedOpensConfirm() {
        // Every id but ids[0] is kept, so the single delete mark gives one pending URI.
        runBlocking { ids.forEach { repo.markSwipe(it, keep = it != ids[0]) } }
        val vm = session()
        // When everything is already marked at load, the session opens straight on confirm with
        // nothing to recall.
        assertEquals(SwipePhase.CONFIRM, vm.state.value.phase)
        assertFalse(vm.state.value.canRecall)
        assertEquals(1, vm.pendingDeleteUris().size)
    }
}
