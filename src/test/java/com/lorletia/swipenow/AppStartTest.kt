/*
 * Starts the app through the manifest's launcher intent rather than naming an activity, then
 * checks the application class, the activity that opened and the splash's two greeting strings.
 */
package com.lorletia.swipenow

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * An empty rule, since ActivityScenario launches the activity; the rule only finds its Compose
     * content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherEntryOfTheManifestStartsMainActivityOnTheSplash() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is SwipeNowApp)
        // Null, and so a failing !!, if the manifest declares no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            scenario.onActivity { assertTrue(it is MainActivity) }
            compose.onNodeWithText(app.getString(R.string.welcome_to)).assertIsDisplayed()
            compose.onNodeWithText(app.getString(R.string.swipenow_bang)).assertIsDisplayed()
        }
    }
}
