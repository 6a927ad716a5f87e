/*
 * Runs the update check, download, checksum test and install hand-off against files under
 * stubs/update-server, served by a local HttpServer on a free port. Tests edit updateJson before a
 * check, and the handler serializes it on every request, so an edit counts from the next fetch.
 * awaitState polls AppUpdateCoordinator's state. The installer's result is fed back as the
 * broadcast UpdateInstallReceiver receives.
 */
package com.alvitor.kontroll

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update job against the stand-in server's files, served on 127.0.0.1 by the JDK's HttpServer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val app = kontroll.app
    private val stub = File("stubs/update-server")
    /**
     * Port 0 lets the system pick a free port, which serve() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * JUnit makes a new instance for each test, so each test starts from the file's JSON and its
     * edits do not carry over.
     */
    private var updateJson = JSONObject(File(stub, "update.json").readText())

    @Before
    fun serve() {
        val base = "http://127.0.0.1:${server.address.port}/"
        // The APK is always fetched from this same server, whatever URL the file names.
        updateJson.put("apkUrl", base + "kontroll-1.1.apk")
        // Any path other than /update.json is read as a file under the stubs directory.
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/update.json") updateJson.toString().toByteArray()
            else File(stub, ex.requestURI.path.removePrefix("/")).readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        app.getSharedPreferences("app_update_prefs", 0).edit()
            .putString(AppUpdateChecker.KEY_UPDATE_BASE_URL, base).commit()
        // The shadow package manager reports that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = server.stop(0)

    private fun awaitState(done: (AppUpdateState) -> Boolean): AppUpdateState {
        // Up to 500 tries with 10 ms sleeps, plus main-looper idling each time so work posted
        // there runs. The first state that matches is returned; otherwise the test fails, showing
        // the state it ended in.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            AppUpdateCoordinator.state.value.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("state stayed ${AppUpdateCoordinator.state.value}")
    }

    /** The installer's report on the committed session, as the system sends it. */
    private fun installerReports(status: Int) {
        // A session must already exist, which means the APK reached the installer.
        assertTrue(app.packageManager.packageInstaller.allSessions.isNotEmpty())
        app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java)
                .setAction("com.alvitor.kontroll.UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status),
        )
    }

    @Test
    fun aNewerVersionIsDownloadedVerifiedAndHandedToTheInstallerWhichReportsBack() {
        AppUpdateCoordinator.checkAdmin(app)
        val installing = awaitState { it is AppUpdateState.Installing } as AppUpdateState.Installing
        assertEquals(listOf("Toomas oskab uusi trikke", "Kiirem tagasitõmme"), installing.info.changelog)
        // The downloaded APK matches the served file byte for byte.
        assertEquals(File(stub, "kontroll-1.1.apk").readBytes().toList(), installing.apkFile.readBytes().toList())

        installerReports(PackageInstaller.STATUS_SUCCESS)
        awaitState { it is AppUpdateState.UpToDate }
        // After success, the state returns to UpToDate and the downloaded APK is deleted.
        assertFalse(installing.apkFile.exists())
    }

    @Test
    fun theParentSeesTheNewVersionOnTheDashboardAndTheAppHandsItToTheInstaller() {
        // Entering parent mode is enough to start a check; no button is pressed.
        kontroll.setUpDone().launch().enterAdminMode("1234")
        awaitState { it is AppUpdateState.Installing }
        compose.onNodeWithText("Paigaldan versiooni 1.1…").assertExists()
        compose.onNodeWithText("● Uus versioon").assertExists()
    }

    @Test
    fun withNoServerSetTheDashboardSaysSo() {
        app.getSharedPreferences("app_update_prefs", 0).edit().putString(AppUpdateChecker.KEY_UPDATE_BASE_URL, "").commit()
        kontroll.setUpDone().launch().enterAdminMode("1234")
        compose.onNodeWithText("Kontrolli uuendusi").performScrollTo().performClick()
        // The manual check then shows the update_not_configured string.
        compose.onNodeWithText(app.getString(R.string.update_not_configured)).assertExists()
    }

    @Test
    fun theSameOrAnOlderVersionIsUpToDate() {
        // Both served codes, 1 and 0, end in UpToDate.
        for (code in listOf(1, 0)) {
            updateJson.put("versionCode", code)
            AppUpdateCoordinator.checkAdmin(app)
            awaitState { it is AppUpdateState.UpToDate }
        }
    }

    @Test
    fun aDownloadWhoseSha256DiffersIsRefusedAndLeavesNoApk() {
        updateJson.put("sha256", "00".repeat(32))
        val checker = AppUpdateChecker(app)
        val info = runBlocking { checker.fetchUpdateInfo() }.getOrThrow()
        val result = runBlocking { checker.downloadApk(info) {} }
        // The download fails, and no file is left at the path apkFileFor gives.
        assertTrue(result.isFailure)
        assertFalse(checker.apkFileFor(info).exists())

        // Over plain http, an update without its sha256 is not taken at all.
        updateJson.remove("sha256")
        assertTrue(runBlocking { checker.fetchUpdateInfo() }.isFailure)
    }

    @Test
    fun aDismissedVersionStaysHiddenForTheDayUnlessForced() {
        val checker = AppUpdateChecker(app)
        // Parses the same JSON the server will serve, so the dismissed info matches what the check
        // fetches.
        val info = AppUpdateChecker.parseUpdateJson(updateJson.toString())
        checker.dismissForDay(info)
        AppUpdateCoordinator.checkAdmin(app)
        awaitState { it is AppUpdateState.UpToDate }

        updateJson.put("forceUpdate", true)
        AppUpdateCoordinator.checkAdmin(app)
        // forceUpdate overrides the day's dismissal, and the check goes on to install.
        awaitState { it is AppUpdateState.Installing }
    }

    @Test
    fun aFailedInstallKeepsTheApkReadyForAnotherTry() {
        AppUpdateCoordinator.checkAdmin(app)
        awaitState { it is AppUpdateState.Installing }
        installerReports(PackageInstaller.STATUS_FAILURE)
        // A failed install falls back to ReadyToInstall with the downloaded APK still on disk.
        val ready = awaitState { it is AppUpdateState.ReadyToInstall } as AppUpdateState.ReadyToInstall
        assertTrue(ready.apkFile.exists())
    }
}
