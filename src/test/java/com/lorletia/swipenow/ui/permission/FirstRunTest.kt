/*
 * Launches MainActivity under fresh or preset UserManager flags and follows each first-run screen
 * by its string resources. Each test starts from the flags it sets before launch, and every
 * scenario is kept in scenarios so tearDown can close them all before the database is dropped.
 * Permission answers are delivered by answerPermission through the framework's own result path,
 * and resume replays returning to the app, which is when the activity checks access again.
 */
package com.lorletia.swipenow.ui.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.dropDatabase
import com.lorletia.swipenow.R
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.stubs.MediaStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** First run through MainActivity: splash, guide, privacy consent, photo access, home. */
@RunWith(AndroidJUnit4::class)
class FirstRunTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()

    private val app: SwipeNowApp = ApplicationProvider.getApplicationContext()
    private val user get() = app.container.userManager
    private val perms = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private fun str(id: Int) = app.getString(id)
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    private val home get() = str(R.string.swipenow)

    @Before fun setUp() {
        // Installed before launch, over an empty folder: these tests need no photos.
        MediaStoreStub.install(folder.root)
    }

    /** The activities and the database singleton would otherwise outlive the test. */
    @After fun tearDown() {
        // runCatching so a scenario already closed, or failing to close, does not stop the rest or
        // the database drop.
        scenarios.forEach { runCatching { it.close() } }
        dropDatabase()
    }

    /** The user's answer to the permission request the Allow button sends, delivered as the system does. */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, grant: Boolean) {
        // Clicking Allow must issue a request for exactly the two media permissions, checked next.
        rule.onNodeWithText(str(R.string.permission_allow)).performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(perms.toList(), request.requestedPermissions.toList())
            // Granted before the result is dispatched, so any permission check made on receiving
            // it sees the new state.
            if (grant) shadowOf(app).grantPermissions(*perms)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The extras the framework's permission result carries: the names asked for and one
            // result code per name.
            val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { result })
            // Reflection on Activity's private dispatchActivityResult with the requestPermissions
            // who prefix, so the answer reaches the activity through the same path as a real
            // dialog's, with the request code it was sent with.
            Activity::class.java.getDeclaredMethod(
                "dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java,
            ).apply { isAccessible = true }
                .invoke(activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data, "test")
        }
    }

    private fun resume(scenario: ActivityScenario<MainActivity>) {
        // Going back to STARTED and then RESUMED runs onResume again, as on returning to the app.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun firstLaunch_splashThenGuideThreePagesThenConsent() {
        launch()
        // The splash shows first; the guide follows on its own.
        rule.onNodeWithText(str(R.string.welcome_to)).assertIsDisplayed()
        val titles = listOf(
            R.string.start_your_photos_swiping_journey,
            R.string.explore_your_photos_in_multiple_ways,
            R.string.clean_up_your_album_free_up_space,
        )
        for (title in titles) {
            waitFor(str(title))
            // Each guide page is expected to show exactly one clickable, the button that moves on.
            rule.onNode(hasClickAction()).performClick()
        }
        waitFor(str(R.string.privacy_consent_welcome))
        assertTrue(user.isNotFirstGuide)
    }

    @Test fun secondLaunch_skipsGuide() {
        // Reaching the first guide page is enough: the next launch goes straight to consent.
        launch().also { waitFor(str(R.string.start_your_photos_swiping_journey)) }.close()
        launch()
        waitFor(str(R.string.privacy_consent_welcome))
        rule.onNodeWithText(str(R.string.start_your_photos_swiping_journey)).assertDoesNotExist()
    }

    @Test fun consent_refuseCancel_policyOpensAndCloses_thenAgree() {
        user.isNotFirstGuide = true
        val scenario = launch()
        waitFor(str(R.string.privacy_consent_welcome))
        // Disagree opens the refuse dialog; Cancel closes it and stays on consent.
        rule.onNodeWithText(str(R.string.privacy_consent_disagree)).performClick()
        rule.onNodeWithText(str(R.string.privacy_refuse_title)).assertIsDisplayed()
        // The dialog's title takes the theme's headline role at its Material size.
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the title's laid-out text, whose style gives the
        // font size.
        rule.onNodeWithText(str(R.string.privacy_refuse_title)).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(24.sp, layouts.single().layoutInput.style.fontSize)
        rule.onNodeWithText(str(R.string.cancel)).performClick()
        rule.onNodeWithText(str(R.string.privacy_refuse_title)).assertDoesNotExist()

        // The "Privacy Policy" link inside the consent text; the back arrow closes the page, and so does the system back.
        for (close in listOf({ clickTopLeft(rule) }, { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() })) {
            rule.onNode(hasClickAction() and hasParent(hasText(str(R.string.privacy_consent_user_privacy_policy), substring = true))).performClick()
            rule.waitForIdle()
            // Exactly one WebView in the window, and it loaded the policy page.
            scenario.onActivity { assertEquals(listOf(PolicyUrl), it.window.decorView.webViews().map { w -> shadowOf(w).lastLoadedUrl }) }
            close()
            // Closing removes the WebView, and closing the page does not count as refusing
            // consent.
            scenario.onActivity { assertTrue(it.window.decorView.webViews().isEmpty()) }
            rule.onNodeWithText(str(R.string.privacy_refuse_title)).assertDoesNotExist()
        }

        rule.onNodeWithText(str(R.string.privacy_consent_agree)).performClick()
        waitFor(str(R.string.allow_photos_access))
        assertTrue(user.hasAgreedPrivacyPolicy)
    }

    @Test fun photoAccess_denyShowsHint_thenAllowOpensHome() {
        user.isNotFirstGuide = true
        user.hasAgreedPrivacyPolicy = true
        val scenario = launch()
        waitFor(str(R.string.allow_photos_access))
        // First use: the intro only.
        rule.onNodeWithText(str(R.string.photo_access_denied_hint)).assertDoesNotExist()
        // Refusing shows the denied hint and the way to system settings.
        answerPermission(scenario, grant = false)
        rule.onNodeWithText(str(R.string.photo_access_denied_hint)).assertIsDisplayed()
        rule.onNodeWithText(str(R.string.permission_open_settings)).assertIsDisplayed()
        // A later grant from the same screen goes home and records that the app has been used.
        answerPermission(scenario, grant = true)
        waitFor(home)
        assertTrue(user.isNotFirstUseApp)
    }

    @Test fun enterWithoutPhotoAccess_goesHome_andResumeKeepsIt() {
        user.isNotFirstGuide = true
        user.hasAgreedPrivacyPolicy = true
        user.isNotFirstUseApp = true
        val scenario = launch()
        waitFor(str(R.string.enter_without_photo_access))
        // Skipping access is remembered in skippedPhotoPermission, so a resume with no access
        // still keeps home.
        rule.onNodeWithText(str(R.string.enter_without_photo_access)).performClick()
        waitFor(home)
        assertTrue(user.skippedPhotoPermission)
        resume(scenario)
        rule.onNodeWithText(home).assertIsDisplayed()
    }

    @Test fun accessRevokedOnHome_sendsBackToPhotoAccessOnResume_settingsLeadsBack() {
        user.isNotFirstGuide = true
        user.hasAgreedPrivacyPolicy = true
        user.isNotFirstUseApp = true
        shadowOf(app).grantPermissions(*perms)
        val scenario = launch()
        waitFor(home)
        // Access is taken away while home is showing; the resume below must notice it.
        shadowOf(app).denyPermissions(*perms)
        resume(scenario)
        waitFor(str(R.string.allow_photos_access))
        // Not the first use: the way to system settings shows at once; access granted there counts on return.
        rule.onNodeWithText(str(R.string.permission_open_settings)).performClick()
        // The button starts the app details screen of system settings.
        scenario.onActivity { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        shadowOf(app).grantPermissions(*perms)
        resume(scenario)
        waitFor(home)
    }
}

/**
 * The page the consent link is expected to load into its WebView.
 */
internal const val PolicyUrl = "file:///android_asset/privacy_policy_zh.html"

/**
 * Collects every WebView in the view tree, depth first.
 */
internal fun View.webViews(): List<WebView> = when (this) {
    is WebView -> listOf(this)
    is ViewGroup -> children.flatMap { it.webViews() }.toList()
    else -> emptyList()
}

/** Clicks the top-left clickable on screen: the back arrow of the screen on top. */
internal fun clickTopLeft(rule: androidx.compose.ui.test.junit4.ComposeTestRule) {
    // Weights top ten times over left, so height wins unless nodes are nearly level: top 0 left 50
    // scores 50 and beats top 10 left 0 at 100.
    val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().minBy { it.boundsInRoot.top * 10 + it.boundsInRoot.left }
    // Matches by semantics id, so the click lands on that node even if another has the same
    // traits.
    rule.onNode(SemanticsMatcher("top-left clickable") { it.id == node.id }).performClick()
    rule.waitForIdle()
}
