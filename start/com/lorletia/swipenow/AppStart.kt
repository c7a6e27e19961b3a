/*
 * Runs the launcher activity under Robolectric on a 360x780dp xhdpi screen and walks a first run.
 * On each screen it taps the first button whose label is in a preference list, prints the screen's
 * texts and saves a PNG. System properties steer the run: media names the folder that
 * MediaStoreStub serves, access decides how the permission dialog is answered, and shots is the
 * output folder. The walk stops when a screen's texts stop changing, when no button is found after
 * a tap, or after 12 screens. Native graphics mode lets view drawing produce real pixels.
 */
package com.lorletia.swipenow

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorletia.swipenow.stubs.MediaStoreStub
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README.md): launches the manifest's launcher activity (MainActivity under SwipeNowApp)
 * on Robolectric with the MediaStore stand-in filled from -Dmedia, photo access -Daccess=granted|denied,
 * and walks the screens a first run reaches by tapping their obvious buttons; each screen's texts
 * are printed and drawn to a PNG in -Dshots. Not named *Test: only `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Any value other than "granted" counts as denied; a missing property means granted.
     */
    private val granted = System.getProperty("access", "granted") == "granted"

    @Test
    fun start() {
        // Without -Dmedia the run stops at once.
        val media = File(System.getProperty("media") ?: error("give the pictures folder: -Dmedia=/path/to/pictures"))
        val shots = File(System.getProperty("shots", "shots")).apply { mkdirs() }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The buttons a first run taps, in order of preference; photo access is asked for either way.
        val next = (listOf(R.string.got_it, R.string.str_continue, R.string.privacy_consent_agree) +
            if (granted) listOf(R.string.permission_allow) else listOf(R.string.enter_without_photo_access, R.string.permission_allow))
            .map { app.getString(it) }
        MediaStoreStub.install(media)
        println("media: $media, photo access ${if (granted) "granted" else "denied"}")
        // The launcher intent comes from the manifest, and use closes the scenario at the end.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            // Holds the permission request already handled, so a request still reported on later
            // screens is not answered twice.
            var answered: Any? = null
            var last: List<String>? = null
            var tapped = false
            for (screen in 1..12) {
                var texts = texts()
                // Up to ten settle rounds wait for the texts to differ from the last screen's; if
                // they never do, the walk ends.
                for (wait in 1..10) {
                    if (texts != last) break
                    settle()
                    texts = texts()
                }
                if (texts == last) break
                last = texts
                val png = File(shots, "screen-%02d.png".format(screen))
                shot(activity, png)
                println("== screen $screen ($png)\n" + texts.joinToString("\n") { "  $it" })
                // The first label in next's order that any text matches, ignoring case, wins, so
                // got_it beats str_continue when both show.
                val label = next.firstOrNull { l -> texts.any { it.equals(l, ignoreCase = true) } }
                val button = if (label != null) {
                    compose.onAllNodes(hasText(label, ignoreCase = true) and hasClickAction())[0]
                } else {
                    // A screen whose only button has no text (e.g. an arrow) is tapped there.
                    compose.onAllNodes(hasClickAction()).takeIf { it.fetchSemanticsNodes(false).size == 1 }?.get(0)
                }
                if (button == null) {
                    if (!tapped) continue // the splash moves on by itself
                    // After the taps this is where the run lands: let indexing and images finish, draw it again.
                    repeat(2) { settle() }
                    // Overwrites this screen's PNG with the settled drawing; the texts print again
                    // only if they changed.
                    shot(activity, png)
                    texts().takeIf { it != texts }?.let { println("== screen $screen, settled\n" + it.joinToString("\n") { "  $it" }) }
                    break
                }
                // Once this is set, a screen without a button ends the walk instead of being
                // skipped.
                tapped = true
                println("-> tap " + (label?.let { "\"$it\"" } ?: "the only button"))
                button.performClick()
                // The system permission dialog (access starts denied, as on a first run): answered as -Daccess says.
                shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                    answered = request
                    // Granting through the shadow before the callback makes later permission
                    // checks agree with the result passed.
                    if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
                    // Every permission in the request gets the same result.
                    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    activity.onRequestPermissionsResult(
                        request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
                    )
                }
            }
        }
    }

    /** Lets the screen settle: composition, main looper tasks and delays, background indexing. */
    private fun settle() = repeat(6) {
        // Each of the six rounds advances the Compose clock and the main looper by 500ms and
        // sleeps 100ms for background threads, so about 3s pass in all.
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    /** Texts of every Compose root (activity and dialogs), in tree order. */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes(atLeastOneRootRequired = false)
            .flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
            .filter { it.isNotBlank() }

    /** The activity window drawn into a bitmap, dialog windows over it on a dimmed background. */
    private fun shot(activity: Activity, png: File) {
        val decor = activity.window.decorView
        // The bitmap is sized to the decor view, and the whole activity window draws into it
        // first.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Takes the root view of each Compose root's host view and skips the activity's decor,
        // leaving the dialog windows.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
            .distinct().filter { it !== decor }
            .forEach { view ->
                // Robolectric does not place windows: put each where its gravity puts it (none = centred).
                val lp = view.layoutParams as WindowManager.LayoutParams
                val at = Rect()
                // Gravity.apply places the view's size inside the screen rect with its x and y
                // offsets; for example, a centred 600x400 dialog on a 720x1560 screen lands at
                // (60, 580).
                Gravity.apply(lp.gravity.takeIf { it != 0 } ?: Gravity.CENTER, view.width, view.height,
                    Rect(0, 0, decor.width, decor.height), lp.x, lp.y, at)
                // The dim covers everything drawn so far, once for each dialog, so stacked dialogs
                // darken the layers below them more.
                canvas.drawColor(Color.argb(150, 0, 0, 0))
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
