/*
 * Shared JUnit rule and helper for the Robolectric UI tests. KontrollApp resets process-wide state
 * in before(), setUpDone() seeds a finished setup with one child profile, launch() starts
 * MainActivity and returns its LauncherViewModel, and after() closes the activity. Tests must call
 * setUpDone(), or write the same preferences, before launch(), so the values are stored when the
 * activity starts. awaitApp lets a test wait for state that a background task posts back to the
 * main looper.
 */
package com.alvitor.kontroll

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts MainActivity as the host does, on a fresh Robolectric application per test: lifecycle's
 * AndroidViewModelFactory keeps the first test's Application in a static, so it is dropped first,
 * Environment.isExternalStorageManager() needs an external dir, and the update check is given no
 * server.
 */
class KontrollApp : ExternalResource() {
    /**
     * The Robolectric application for the current test; prefs is the "restriction_prefs" file that
     * setUpDone writes and that tests also edit directly.
     */
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = app.getSharedPreferences("restriction_prefs", 0)!!
    /**
     * Null until launch(); after() closes it only if a launch happened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        // The receiver is null because the field is static; this must run before any
        // ViewModelProvider is used in the test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ShadowEnvironment.addExternalDir("sdcard")
        // No update server: the built-in address is outside this machine.
        app.getSharedPreferences("app_update_prefs", 0).edit().putString(AppUpdateChecker.KEY_UPDATE_BASE_URL, "").commit()
    }

    override fun after() {
        // Runs after the inner compose rule has finished, because this rule has the lower order.
        scenario?.close()
    }

    /** A finished setup with parent PIN 1234 and one child, Mari (id "mari"), who has seen Toomas's intro. */
    fun setUpDone(): KontrollApp {
        // The PIN goes through PinSecurity, not a raw preference write.
        PinSecurity.savePin(prefs, "1234")
        // commit() writes synchronously, so the setup flag and the single profile at index 0 are
        // stored before launch() starts the activity.
        prefs.edit().putBoolean("is_setup_complete", true).putInt("profile_count", 1)
            .putString("profile_id_0", "mari").putString("profile_name_0", "Mari")
            .putString("current_profile_id", "mari").commit()
        // Marks the intro as seen so launch lands on the launcher; LearningTest removes that key
        // to see the intro.
        LearningProgressManager(app, "mari").markToomasIntroSeen()
        return this
    }

    fun launch(): LauncherViewModel {
        // Assigned inside onActivity, which ActivityScenario runs on the main thread before
        // returning, so vm is set by the time it is returned.
        lateinit var vm: LauncherViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        return vm
    }
}

/**
 * Waits for work the app finishes on a background thread: its result comes back through the main
 * looper, which runs on the test's thread, so the looper is run between checks.
 */
fun ComposeTestRule.awaitApp(condition: () -> Boolean) =
    waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
