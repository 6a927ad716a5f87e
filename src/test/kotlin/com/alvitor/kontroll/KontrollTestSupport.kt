package com.alvitor.kontroll

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts MainActivity as the host does, on a fresh Robolectric application per test: lifecycle's
 * AndroidViewModelFactory keeps the first test's Application in a static, so it is dropped first,
 * and Environment.isExternalStorageManager() needs an external dir.
 */
class KontrollApp : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = app.getSharedPreferences("restriction_prefs", 0)!!
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ShadowEnvironment.addExternalDir("sdcard")
    }

    override fun after() {
        scenario?.close()
    }

    /** A finished setup with parent PIN 1234 and one child, Mari (id "mari"), who has seen Toomas's intro. */
    fun setUpDone(): KontrollApp {
        PinSecurity.savePin(prefs, "1234")
        prefs.edit().putBoolean("is_setup_complete", true).putInt("profile_count", 1)
            .putString("profile_id_0", "mari").putString("profile_name_0", "Mari").commit()
        LearningProgressManager(app, "mari").markToomasIntroSeen()
        return this
    }

    fun launch(): LauncherViewModel {
        lateinit var vm: LauncherViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[LauncherViewModel::class.java]
        }
        return vm
    }
}
