/*
 * Covers first-run setup, the parent PIN and its lockout, exit to another home app, and the pieces
 * that pull the child back from other apps. UI tests drive Compose screens and check the view
 * model returned by launch(), along with the stored prefs. Service tests set prefs and
 * RestrictionManager state, run the main looper, and read what Robolectric's shadow application
 * recorded as started. ForegroundTracker is read and written statically, so the service and
 * accessibility tests both go through it.
 */
package com.alvitor.kontroll

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val kontroll = KontrollApp()
    private val app = kontroll.app
    private val prefs = kontroll.prefs

    /**
     * Types into the single editable field on screen, then confirms.
     */
    private fun typePin(pin: String) {
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun firstStartRunsSetupThenTheDashboardsTipsThenTheKidHome() {
        // No setUpDone() here, so the launch starts at the welcome screen.
        val vm = kontroll.launch()
        compose.onNodeWithText("Tere tulemast Kontrolli!").assertExists()
        compose.onNodeWithText("Edasi").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Salvesta PIN").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Mari")
        compose.onNodeWithText("Valmis").performClick()
        compose.onNodeWithText("Enne last").assertExists()
        // Setup ends in parent mode, on the dashboard.
        assertTrue(vm.isAdminMode.value)
        compose.onNodeWithText("Tagasi lapse juurde").performClick()
        compose.onNodeWithText("Jäta vahele").performClick()
        compose.onNodeWithText("Tere, Mari!").assertExists()
        assertFalse(vm.showFirstRunTips.value)
        assertTrue(prefs.getBoolean("is_setup_complete", false))
        assertTrue(PinSecurity.verifyPin(prefs, "4321"))
        // The PIN verifies through PinSecurity, yet no stored value equals it.
        assertFalse(prefs.all.values.contains("4321"))
    }

    @Test
    fun wrongPinsAreRefusedAndLockOutTheRightOneEntersParentMode() {
        // The PIN after setUpDone() is 1234, as the later entries show.
        val vm = kontroll.setUpDone().launch()
        compose.onNodeWithText("🔒 Vanem").performClick()
        typePin("0000")
        compose.onNodeWithText("Vale PIN-kood. Proovi uuesti!").assertExists()
        assertFalse(vm.isAdminMode.value)
        repeat(4) { typePin("0000") }
        // Five wrong PINs in a row bring the lockout message, and while it holds even the right
        // PIN is refused.
        compose.onNodeWithText("Liiga palju", substring = true).assertExists()
        assertFalse(vm.enterAdminMode("1234"))

        // Removing the lock-until time ends the lockout at once.
        prefs.edit().remove("admin_pin_locked_until_ms").commit()
        typePin("1234")
        assertTrue(vm.isAdminMode.value)
        assertNull(vm.pinError.value)
    }

    @Test
    fun exitWithThePinHandsOverToAnotherHome() {
        // Another activity is registered with a MAIN/HOME/DEFAULT filter, so a second home app
        // exists to hand over to.
        val other = ComponentName("org.other.home", "org.other.home.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            other,
            IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            },
        )
        // Opens the exit PIN dialog directly through the view model, without the on-screen steps.
        kontroll.setUpDone().launch().setShowExitPinDialog(true)
        typePin("1234")
        assertEquals(other, shadowOf(app).nextStartedActivity.component)
        assertTrue(AppExitGate.isExitAllowed(prefs))
    }

    @Test
    fun theServicePullsBackFromABlockedAppAndLeavesAnAllowedOneAlone() {
        // Setup is complete and mari is the current profile, so the service has a profile whose
        // rules apply.
        prefs.edit().putBoolean("is_setup_complete", true).putString("current_profile_id", "mari").commit()
        RestrictionManager(app).apply {
            setMonitoringEnabled(true)
            setPackageAllowed("mari", "org.allowed.game", true)
        }
        // Past the first three minutes after boot, when the service also reclaims on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        val service = Robolectric.buildService(MonitoringService::class.java).create().get()
        ForegroundTracker.update("org.allowed.game")
        // An allowed package in front starts nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        ForegroundTracker.update("org.blocked.game")
        // Within 500 ms of a blocked package coming to the front, MainActivity is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        service.onDestroy()
    }

    @Test
    fun theAccessibilityServiceReportsItsStateAndTheWindowInFront() {
        assertFalse(MonitoringAccessibilityService.isEnabled(app))
        val me = ComponentName(app, MonitoringAccessibilityService::class.java).flattenToString()
        // The enabled list is colon-separated. With another service listed first, isEnabled still
        // finds this one later in the list.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "org.other/.A11y:$me")
        assertTrue(MonitoringAccessibilityService.isEnabled(app))
        Robolectric.setupService(MonitoringAccessibilityService::class.java).onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "org.some.app"
                className = "org.some.app.Main"
            },
        )
        // A window-state event records both its package and its class in ForegroundTracker.
        assertEquals("org.some.app", ForegroundTracker.current())
        assertEquals("org.some.app.Main", ForegroundTracker.currentClass())
    }

    @Test
    fun bootStartsTheMonitoringService() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
