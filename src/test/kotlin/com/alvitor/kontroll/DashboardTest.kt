package com.alvitor.kontroll

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.provider.Settings
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val app = kontroll.app

    /** The launched app, with the parent signed in on the dashboard. */
    private fun parent() = kontroll.setUpDone().launch().also { it.enterAdminMode("1234") }

    /** Runs the node's click action: the hand-to-child bar covers the screen's bottom. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = compose.onNodeWithText(text).tap()
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test
    fun statusPillsShowMonitoringTimeAndPermissions() {
        val vm = parent()
        val required = vm.getPermissionStatuses(app).filter { it.required }
        compose.onNodeWithText("Peal").assertExists()
        compose.onNodeWithText("Väljas").assertExists()
        compose.onNodeWithText("${required.count { it.granted }}/${required.size}").assertExists()
        compose.onNodeWithText("Luba HOME-nupu parandus").assertExists()
        tap("Ekraani jälgimine")
        tap("Päevane piirang")
        compose.onNodeWithText("Maas").assertExists()
        compose.onNodeWithText("0/120 m").assertExists()
    }

    @Test
    fun kioskModePinsTheKidHomeAndTheParentLeavesWithThePin() {
        val vm = parent()
        tap("Kioskirežiim")
        tap("Tagasi lapse juurde")
        compose.waitForIdle()
        val activityManager = app.getSystemService(ActivityManager::class.java)!!
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        assertTrue(RestrictionManager(app).isKioskMode("mari"))

        vm.enterAdminMode("1234")
        compose.waitForIdle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        tap("Sulge Family Launcher")
        compose.onNodeWithText("Välju Kontrollist").assertExists()
    }

    @Test
    fun theUsageReportListsTodaysMostUsedAppsFirst() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        for ((pkg, ms) in listOf("org.small.app" to 60_000L, "org.big.app" to 600_000L)) {
            usage.addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1_000)
                    .setLastTimeStamp(now).setTotalTimeInForeground(ms).build(),
            )
        }
        val vm = parent()
        compose.awaitApp { vm.usageReport.value.size == 2 }
        assertEquals(listOf("org.big.app", "org.small.app"), vm.usageReport.value.map { it.packageName })
        compose.onNodeWithText("org.big.app").assertExists()
    }

    @Test
    fun permissionRowsAndQuickSettingsOpenTheirSettingsAndTheScreenLocksNow() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        parent()
        compose.onAllNodesWithText("Ava")[0].tap()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        tap("Wi-Fi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Lukusta ekraan")
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
    }

    @Test
    fun volumeCapsAreStoredPerChild() {
        kontroll.setUpDone().prefs.edit().putInt("profile_count", 2).putString("profile_id_1", "jaan").putString("profile_name_1", "Jaan").commit()
        kontroll.launch().enterAdminMode("1234")
        compose.onNodeWithContentDescription("Meedia").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.onNode(hasText("Jaan") and hasClickAction()).tap()
        compose.onNodeWithText("Meedia · 50%").assertExists()
        compose.onNode(hasText("Mari") and hasClickAction()).tap()
        compose.onNodeWithText("Meedia · 30%").assertExists()
        assertEquals(30, RestrictionManager(app).getMaxVolume("mari"))
        assertEquals(50, RestrictionManager(app).getMaxVolume("jaan"))
    }

    @Test
    fun theSavedParentPhoneIsDialledFromTheKidHome() {
        parent()
        compose.onNodeWithText("Vanema number").performTextInput("+372 (5) 55")
        tap("Salvesta number")
        tap("Tagasi lapse juurde")
        tap("📞 Helista emale-isale")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+372555", dial.dataString)
    }

    @Test
    fun limitAndBedtimeLockTheKidHomeAndExtraMinutesLiftTheLimit() {
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        kontroll.prefs.edit().putString("local_play_day_mari", today).putLong("local_play_used_ms_mari", 130 * 60_000L).commit()
        val vm = parent()
        tap("Päevane piirang")
        tap("Tagasi lapse juurde")
        compose.onNodeWithText("Sinu aeg on läbi (130/120 min).").assertExists()

        vm.enterAdminMode("1234")
        tap("+15 min täna")
        tap("Tagasi lapse juurde")
        compose.onNodeWithText("Sinu aeg", substring = true).assertDoesNotExist()

        vm.enterAdminMode("1234")
        tap("Magamaminek")
        val now = Calendar.getInstance()
        val start = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24
        val end = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24
        tap("Algus 21:00")
        setTime(start)
        tap("Lõpp 07:00")
        setTime(end)
        tap("Tagasi lapse juurde")
        compose.onNodeWithText("Magamaminek (%02d:%02d–%02d:%02d). Telefon on puhkeajal.".format(start, now.get(Calendar.MINUTE), end, now.get(Calendar.MINUTE))).assertExists()
    }

    private fun setTime(hour: Int) {
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, Calendar.getInstance().get(Calendar.MINUTE))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theNewPinOpensParentModeAfterTheChange() {
        val vm = parent()
        tap("Turbeseaded")
        dialogField().performTextInput("987")
        compose.onNodeWithText("OK").tap()
        compose.onNodeWithText("PIN peab olema neljakohaline.").assertExists()
        dialogField().performTextInput("9876")
        compose.onNodeWithText("OK").tap()
        tap("Tagasi lapse juurde")
        assertFalse(vm.enterAdminMode("1234"))
        assertTrue(vm.enterAdminMode("9876"))
    }

    @Test
    fun anAppAllowedInThePickerShowsOnTheKidHomeAndLaunches() {
        val game = ComponentName("org.fun.game", "org.fun.game.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = game.packageName
            applicationInfo = ApplicationInfo().apply { packageName = game.packageName; nonLocalizedLabel = "Lõbus mäng" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        parent()
        tap("Google teenused")
        tap("Lõbus mäng")
        compose.onNodeWithText("Lubatud").assertExists()
        tap("Valmis")
        tap("Tagasi lapse juurde")
        tap("Lõbus mäng")
        assertEquals(game.packageName, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun aProfileIsAddedEditedSwitchedToAndDeletedButNotTheLast() {
        val vm = parent()
        compose.onNodeWithContentDescription("Lisa profiil").tap()
        dialogField().performTextInput("Jaan")
        tap("Salvesta")
        assertEquals("Jaan", vm.currentProfile.value?.name)

        compose.onAllNodesWithContentDescription("Muuda profiili")[1].tap()
        dialogField().performTextReplacement("Jaanus")
        compose.onNodeWithText("🐶").tap()
        tap("Salvesta")
        assertEquals(listOf("Mari", "Jaanus"), vm.profiles.value.map { it.name })
        assertEquals("🐶", vm.profiles.value[1].emoji)

        compose.onNode(hasText("Mari") and hasClickAction()).tap()
        assertEquals("mari", vm.currentProfile.value?.id)
        compose.onAllNodesWithContentDescription("Muuda profiili")[1].tap()
        tap("Kustuta")
        compose.onAllNodesWithContentDescription("Muuda profiili")[0].tap()
        tap("Kustuta")
        compose.onNodeWithText("Viimast profiili ei saa kustutada!").assertExists()
        assertEquals(listOf("Mari"), vm.profiles.value.map { it.name })
    }

    @Test
    fun theLearningCardShowsTodaysEntries() {
        AppLog.learn(app, "mari", "letter", "A", "success")
        parent()
        compose.onNodeWithText("Täht: A (häälik) — selge").assertExists()
    }
}
