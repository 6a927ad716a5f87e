/*
 * Tests the music, gallery and TV screens against a fake media provider and Robolectric's network
 * state. Before each test, FakeMediaStore is registered under the "media" authority and the active
 * network gets the internet capability. Tests seed rows, launch the app, open a tile and wait with
 * awaitApp until the view model lists the media. They then drive the controls and assert
 * view-model state, toasts and on-screen nodes. Deletes go through the system request: the fake
 * refuses direct deletes and returns a PendingIntent. The test then answers the activity's result
 * registry itself, choosing whether the row disappears.
 */
package com.alvitor.kontroll

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The device's MediaStore as the test fills it. As under scoped storage, the app may not delete
 * another app's media itself: it gets the system's delete request, which the test answers.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * Rows in insertion order; each has "kind" (the path segment it is listed under), an _id and
     * _display_name, plus any flags.
     */
    val rows = mutableListOf<ContentValues>()

    /**
     * _id is rows.size + 1 at insertion, so ids run 1, 2, 3 in the order added; flags add integer
     * columns such as is_ringtone.
     */
    fun add(kind: String, name: String, vararg flags: Pair<String, Int>) {
        rows += ContentValues().apply {
            put("kind", kind); put("_id", rows.size + 1L); put("_display_name", name)
            flags.forEach { (k, v) -> put(k, v) }
        }
    }

    /**
     * Segment 1 of the path is the kind and the optional segment 3 is the id; a path such as
     * external/images/media/2 returns only the images row with _id 2.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply {
            val (kind, id) = uri.pathSegments.let { it[1] to it.getOrNull(3)?.toLong() }
            rows.filter { it.getAsString("kind") == kind && (id == null || it.getAsLong("_id") == id) }
                .forEach { r -> addRow(projection!!.map { r.get(it) ?: if (it == "is_music") 1 else 0 }) }
        }

    /**
     * Every direct delete throws SecurityException, so a delete can only happen through the
     * request that call() returns.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = throw SecurityException("not the owner")
    /**
     * Every call returns, under "result", a PendingIntent wrapping an Intent named after the
     * method; the app launches it as an intent-sender request, which the tests answer.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context, 0, android.content.Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaScreensTest {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private lateinit var media: FakeMediaStore

    @Before
    fun mediaStoreAndNetwork() {
        // Registers the fake under the MediaStore authority, so the app's media queries reach it.
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val cm = kontroll.app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability, so network checks see a connection
        // unless a test turns the default network off.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    private fun open(tile: String) = compose.onNodeWithText(tile).performScrollTo().performClick()

    /**
     * single() fails unless exactly one activity is resumed.
     */
    private fun activity() = ActivityLifecycleMonitorRegistry.getInstance()
        .getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity

    /**
     * Advances the main looper and the compose clock by the same amount, so posted callbacks and
     * animations move together, then waits for idle.
     */
    private fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun musicListsTheSampleAndTheSongsAndItsControlsMoveThePlayerUntilTheListEnds() {
        shadowOf(kontroll.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Every media file reports a 100 ms duration and no preparation delay, so a track ends
        // within the idleFor(500) below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        media.add("audio", "Aa laul.mp3")
        media.add("audio", "Bb laul.mp3")
        // is_music also defaults to 1 for this row, yet the expected list leaves it out, so the
        // ringtone flag has to exclude it.
        media.add("audio", "Helin.ogg", "is_ringtone" to 1)
        val vm = kontroll.setUpDone().launch()
        open("🎵 Muusika")
        // Three entries are expected: the built-in sample and the two songs.
        compose.awaitApp { vm.musicFiles.value.size == 3 }
        assertEquals(listOf("Proovi heli", "Aa laul.mp3", "Bb laul.mp3"), vm.musicFiles.value.map { it.name })
        compose.onNodeWithText("Bb laul.mp3").assertExists()
        // Presses a control, lets 10 ms pass, then checks which track is current and whether it
        // plays.
        fun tap(control: String, track: String, playing: Boolean) {
            compose.onNodeWithContentDescription(control).performClick()
            idleFor(10)
            assertEquals(track, vm.currentMusicTrack.value?.name)
            assertEquals(playing, vm.isMusicPlaying.value)
        }
        tap("Mängi", "Proovi heli", true)
        tap("Paus", "Proovi heli", false)
        tap("Järgmine", "Aa laul.mp3", true)
        // Trace: play the sample, pause, next to the first song, previous back to the sample, then
        // previous again wraps to the last song.
        tap("Eelmine", "Proovi heli", true)
        tap("Eelmine", "Bb laul.mp3", true)
        // The last song is 100 ms long, so after 500 ms it has ended; nothing follows it, so there
        // is no current track and playback stops.
        idleFor(500)
        assertNull(vm.currentMusicTrack.value)
        assertFalse(vm.isMusicPlaying.value)
        // Tapping a row in the list starts that song directly.
        compose.onNodeWithText("Aa laul.mp3").performClick()
        idleFor(10)
        assertEquals("Aa laul.mp3", vm.currentMusicTrack.value?.name)
    }

    /** Selects [name] in the grid and deletes it; the system's request is answered with [result]. */
    private fun deleteThroughTheSystem(name: String, result: Int) {
        // Enters selection mode, selects the item, asks to delete and confirms.
        compose.onNodeWithText("Vali").performClick()
        compose.onNodeWithContentDescription(name).performClick()
        compose.onNodeWithText("Kustuta").performClick()
        // Two nodes read the same text; requiring a dialog ancestor picks the confirmation button
        // rather than the toolbar one.
        compose.onNode(hasText("Kustuta") and hasAnyAncestor(isDialog())).performClick()
        // Waits until the app has launched the system's delete request.
        compose.waitUntil { shadowOf(activity()).lastIntentSenderRequest != null }
        // On RESULT_OK the row is removed, as the system would remove it; on any other result it
        // stays.
        if (result == Activity.RESULT_OK) media.rows.removeIf { it.getAsString("_display_name") == name }
        // Delivers the result to the launcher registered under that request code.
        activity().activityResultRegistry.dispatchResult(shadowOf(activity()).lastIntentSenderRequest.requestCode, result, null)
        // Leaves time for the reload and the toast that follow the result.
        idleFor(1000)
    }

    @Test
    fun galleryListsImagesAndVideosOpensOneAndDeletesWhatTheSystemConfirms() {
        media.add("images", "C.jpg")
        media.add("video", "b.mp4")
        media.add("images", "a.jpg")
        val vm = kontroll.setUpDone().launch()
        open("🖼️ Galerii")
        compose.awaitApp { vm.imageFiles.value.size == 3 }
        // Images keep the order they were added, C.jpg before a.jpg, and the video comes after
        // them.
        assertEquals(listOf("C.jpg", "a.jpg", "b.mp4"), vm.imageFiles.value.map { it.name })

        deleteThroughTheSystem("a.jpg", Activity.RESULT_OK)
        assertEquals("Pilt kustutatud", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Kustutamine ei õnnestunud").assertDoesNotExist()
        compose.onNodeWithContentDescription("a.jpg").assertDoesNotExist()

        compose.onNodeWithContentDescription("b.mp4").performClick()
        // Opening the video shows position 2 of 2, because only two items remain after the delete.
        compose.onNodeWithText("2 / 2").assertExists()
    }

    @Test
    fun aDeleteTheSystemRefusedOffersHidingWhichKeepsTheItemOutOfTheGallery() {
        media.add("images", "a.jpg")
        media.add("images", "b.jpg")
        val vm = kontroll.setUpDone().launch()
        open("🖼️ Galerii")
        compose.awaitApp { vm.imageFiles.value.size == 2 }
        deleteThroughTheSystem("a.jpg", Activity.RESULT_CANCELED)
        compose.onNodeWithText("Kustutamine ei õnnestunud").assertExists()
        compose.onNodeWithText("Peida galeriist").performClick()
        // Reloads explicitly; the hidden item must stay out of the list even though its row is
        // still in the store, as the row count below confirms.
        vm.loadMedia()
        idleFor(100)
        compose.awaitApp { vm.imageFiles.value.map { it.name } == listOf("b.jpg") }
        compose.onNodeWithContentDescription("a.jpg").assertDoesNotExist()
        assertEquals(2, media.rows.size)
    }

    /**
     * Depth-first search of the view tree from the decor view; returns the first WebView found, or
     * null.
     */
    private fun webView(v: View = activity().window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * A minimal main-frame GET request with a gesture, enough to pass to shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun tvListsThePlaylistsAndLocksThePlayerToTheChosenOne() {
        kontroll.setUpDone().launch()
        open("📺 Toomase TV")
        KidsPlaylists.BUILT_IN.forEach { compose.onNodeWithText(it.titleEt).assertExists() }
        // Takes the first and third built-in playlists; the first one serves as an unchosen
        // playlist.
        val (lolala, _, jussi) = KidsPlaylists.BUILT_IN
        compose.onNodeWithText(jussi.titleEt).performClick()
        compose.onNodeWithText("⛶ Täisekraan").assertExists()
        val web = webView()!!
        // The page is loaded as data under a fixed base URL, and its script replaces the location
        // with the chosen playlist's embed URL.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://com.alvitor.kontroll/", page.baseUrl)
        assertTrue(page.data.contains("location.replace(\"${jussi.embedUrl()}\")"))
        val client = shadowOf(web).webViewClient
        // false lets the WebView load the chosen embed URL; any other address, even another
        // playlist's embed URL, returns true and is not loaded.
        assertFalse(client.shouldOverrideUrlLoading(web, request(jussi.embedUrl())))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.youtube.com/watch?v=lW02PVPsKCM")))
        assertTrue(client.shouldOverrideUrlLoading(web, request(lolala.embedUrl())))
    }

    @Test
    fun tvWithoutNetworkShowsTheOfflineCardAndRetryChecksAgain() {
        val network = shadowOf(kontroll.app.getSystemService(ConnectivityManager::class.java))
        // With the default network inactive, the offline card is expected instead of the
        // playlists.
        network.setDefaultNetworkActive(false)
        kontroll.setUpDone().launch()
        open("📺 Toomase TV")
        compose.onNodeWithText("Internetti praegu pole", substring = true).assertExists()
        // The network comes back before the retry, so the new check finds it and the playlists
        // appear.
        network.setDefaultNetworkActive(true)
        compose.onNodeWithText("Proovi uuesti").performClick()
        compose.onNodeWithText("Lolala").assertExists()
    }
}
