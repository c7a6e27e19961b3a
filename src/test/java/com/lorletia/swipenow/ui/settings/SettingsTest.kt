/*
 * Drives MainActivity under Robolectric from home into settings and back, checking the version
 * label and that the privacy policy opens one web view loaded with PolicyUrl. The user flags and
 * media permissions are set before launch, and MediaStoreStub is installed over an empty temporary
 * folder, so the activity lands on home with nothing to index. Going back takes two clickTopLeft
 * taps: the first leaves the policy page and the second leaves settings.
 */
package com.lorletia.swipenow.ui.settings

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorletia.swipenow.BuildConfig
import com.lorletia.swipenow.MainActivity
import com.lorletia.swipenow.R
import com.lorletia.swipenow.SwipeNowApp
import com.lorletia.swipenow.stubs.MediaStoreStub
import com.lorletia.swipenow.ui.permission.PolicyUrl
import com.lorletia.swipenow.ui.permission.clickTopLeft
import com.lorletia.swipenow.ui.permission.webViews
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun settings_opensFromHome_showsVersionAndPolicy_andGoesBack() {
        val app: SwipeNowApp = ApplicationProvider.getApplicationContext()
        // Set before the activity launches, so the run starts from home rather than the guide or
        // consent screens.
        app.container.userManager.apply { isNotFirstGuide = true; hasAgreedPrivacyPolicy = true }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        MediaStoreStub.install(folder.root)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val home = app.getString(R.string.swipenow)
        // Home's title text is the sign that the activity has finished starting; the wait gives up
        // after ten seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(home).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        rule.onNodeWithText(app.getString(R.string.settings)).assertIsDisplayed()
        rule.onNodeWithText(app.getString(R.string.settings_version_label)).assertIsDisplayed()
        // The version shown must match the build's VERSION_NAME exactly.
        rule.onNodeWithText(BuildConfig.VERSION_NAME).assertIsDisplayed()

        rule.onNodeWithText(app.getString(R.string.privacy_policy)).performClick()
        rule.waitForIdle()
        // The window must hold exactly one WebView, and its last loaded URL must be PolicyUrl;
        // with no web view, or a second one, the list comparison fails.
        scenario.onActivity { assertEquals(listOf(PolicyUrl), it.window.decorView.webViews().map { w -> shadowOf(w).lastLoadedUrl }) }
        clickTopLeft(rule)
        rule.onNodeWithText(BuildConfig.VERSION_NAME).assertIsDisplayed()

        clickTopLeft(rule)
        rule.onNodeWithText(home).assertIsDisplayed()
        // assertDoesNotExist proves that settings has left the tree, not just scrolled out of
        // view.
        rule.onNodeWithText(app.getString(R.string.settings_version_label)).assertDoesNotExist()
    }
}
