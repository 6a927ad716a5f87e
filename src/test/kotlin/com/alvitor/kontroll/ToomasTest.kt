/*
 * Checks Toomas's speech helper against Robolectric's TextToSpeech shadow, and draws
 * AnimatedToomasDog into real pixels to compare moods and cosmetics. speakWithEngine asks for
 * speech before the engine's init callback fires, then fires it with a chosen status. This shows
 * what the helper reports once the engine answers. The drawing tests render the content view into
 * a bitmap and crop it to a tagged node's bounds.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToomasTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun speakWithEngine(status: Int): Pair<ToomasSpeechHelper, List<Boolean>> {
        val speech = ToomasSpeechHelper(context)
        val reports = mutableListOf<Boolean>()
        // Every speaking on/off change the helper reports is collected in order.
        speech.onSpeakingChanged = { reports += it }
        speech.speakAsToomas("Mina olen Toomas. Väga hea! 🐶")
        // The test calls the engine's init listener itself with the chosen status, then idles the
        // main looper to run anything posted afterwards.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)
        shadowOf(Looper.getMainLooper()).idle()
        return speech to reports
    }

    @Test
    fun toomasSpeaksTheSoftenedTextInEstonianAndReportsSpeakingOnAndOff() {
        val (speech, reports) = speakWithEngine(TextToSpeech.SUCCESS)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine receives "Tubli!", not the text passed in, and the language is Estonian
        // (Estonia).
        assertEquals("Tubli!", engine.lastSpokenText)
        assertEquals(Locale("et", "EE"), engine.currentLanguage)
        // Speaking is reported on twice, then off, and the helper ends idle.
        assertEquals(listOf(true, true, false), reports)
        assertFalse(speech.isSpeaking)
    }

    @Test
    fun anEngineThatFailsToStartReportsSpeakingOff() {
        val (speech, reports) = speakWithEngine(TextToSpeech.ERROR)
        // When the engine fails to start, one on report is followed by off.
        assertEquals(listOf(true, false), reports)
        assertFalse(speech.isSpeaking)
    }

    /** The node's pixels, drawn straight from the view: captureToImage waits for a draw Robolectric never runs. */
    private fun shot(tag: String): Bitmap {
        val view = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val whole = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(android.graphics.Canvas(whole)) }
        val r = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot
        // The bounds are floats truncated to ints, so a left of 24.6 crops from pixel 24. The
        // root's origin is the view's top-left corner.
        return Bitmap.createBitmap(whole, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
    }

    private fun Bitmap.paintedPixels(): Int =
        IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.count { it != 0 }

    @Test
    fun theDogDrawsInEachMoodWithAndWithoutCosmetics() {
        val all = ToomasCosmetics(hat = true, bow = true, shades = true, fancyCollar = true)
        // Each pair gives the values for speaking and happy.
        val moods = listOf("Idle" to (false to false), "Speaking" to (true to false), "Happy" to (false to true))
        compose.setContent {
            Row {
                for (wear in listOf(ToomasCosmetics(), all)) Column {
                    for ((mood, flags) in moods) {
                        // The tag joins the mood name with the cosmetics' toString, so the bare
                        // and dressed columns get different tags only while those strings differ.
                        AnimatedToomasDog(flags.first, Modifier.testTag("$mood$wear"), happy = flags.second, cosmetics = wear)
                    }
                }
            }
        }
        for ((mood, _) in moods) {
            val bare = shot("$mood${ToomasCosmetics()}")
            val dressed = shot("$mood$all")
            // A bare dog must paint more than a quarter of its box, and dressing it must change
            // its pixels.
            assertTrue(mood, bare.paintedPixels() > bare.width * bare.height / 4)
            assertFalse(mood, bare.sameAs(dressed))
        }
    }

    @Test
    fun theDogWearsWhatTheProgressManagerStores() {
        val progress = LearningProgressManager(context, "p")
        progress.addPoints(100)
        // The 100 points cover three items at 10 each for profile p.
        listOf("hat", "scarf", "collar").forEach { progress.buyCosmetic(it, 10) }
        // Makes p the current profile, the one whose stored cosmetics the check below compares
        // against.
        context.getSharedPreferences("restriction_prefs", 0).edit().putString("current_profile_id", "p").commit()
        val worn = ToomasCosmetics(hat = true, fancyCollar = true)
        // One place on screen for both pictures: edge pixels shift with the position.
        var given by mutableStateOf<ToomasCosmetics?>(null)
        // Both pictures come from this one composition at one place on screen. The first draws
        // with cosmetics null, the second with the cosmetics given explicitly.
        compose.setContent { AnimatedToomasDog(false, Modifier.padding(24.dp).testTag("dog"), cosmetics = given, lite = true) }
        val stored = shot("dog")
        given = worn
        compose.waitForIdle()
        assertEquals(worn, progress.equippedCosmetics())
        // Drawing with null matches drawing the hat and collar explicitly. The stored outfit is
        // also hat and collar, with the scarf no longer worn after the collar was bought.
        assertTrue(stored.sameAs(shot("dog")))
    }
}
