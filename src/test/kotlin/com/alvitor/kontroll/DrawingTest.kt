/*
 * Drives the drawing screen end to end under Robolectric and checks real pixels. Each UI test
 * starts a set-up app through the KontrollApp rule, opens the drawing screen, acts on the board
 * node with touch input, then reads pixels from shot(). shot() renders the activity's content view
 * and crops it to the board's bounds. Rule order matters: KontrollApp (order 0) wraps the compose
 * rule (order 1), so preferences and storage are ready before the activity launches. The last test
 * uses DrawingBoard directly, without any UI, to check the undo limit and a fill that changes
 * nothing.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which every getPixel and sameAs
 * check below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTest {
    /**
     * As the outer rule, KontrollApp's before() runs first and its after(), which closes the
     * activity, runs last.
     */
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    /**
     * An empty compose rule launches nothing itself; it attaches to whatever activity
     * KontrollApp.launch() starts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored node, so each use looks the board up again in the current
     * semantics tree.
     */
    private val board get() = compose.onNodeWithContentDescription("Joonistusleht")
    /**
     * Expected colour of untouched board pixels: the first component of the first PaperPalette
     * entry, converted to an ARGB int for comparison with getPixel.
     */
    private val paper = PaperPalette.first().first.toArgb()

    /**
     * Must run first in each UI test: setUpDone writes the finished-setup preferences, launch
     * starts MainActivity, and the tile is tapped on the launcher.
     */
    private fun openDrawing() {
        kontroll.setUpDone().launch()
        tap("🎨 Joonista")
    }

    /**
     * tap scrolls the node into view before clicking; press clicks in place, for buttons such as
     * dialog choices.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /** The board as it is on screen, drawn from the app's view. */
    private fun shot(): Bitmap {
        // Takes the first resumed activity; first() throws if none is resumed.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        // The first child of the content frame is the view that holds the compose content.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val whole = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Runs once compose is idle, so pending recompositions are drawn into the bitmap.
        compose.runOnIdle { view.draw(Canvas(whole)) }
        // boundsInRoot uses the same pixel coordinates as the whole-view bitmap, so it can crop it
        // directly; fractions are truncated by toInt().
        val r = board.fetchSemanticsNode().boundsInRoot
        return Bitmap.createBitmap(whole, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
    }

    @Test
    fun aStrokeChangesTheBoardAndUndoBringsItBack() {
        openDrawing()
        val before = shot()
        // Swipes across the middle, 20 px in from each edge, so the stroke passes through the
        // board's centre pixel.
        board.performTouchInput { swipe(centerLeft + Offset(20f, 0f), centerRight - Offset(20f, 0f)) }
        val drawn = shot()
        assertNotEquals(before.getPixel(drawn.width / 2, drawn.height / 2), drawn.getPixel(drawn.width / 2, drawn.height / 2))
        tap("↩️ Võta tagasi")
        // sameAs compares every pixel, so undo must restore the board exactly, not just the
        // centre.
        assertTrue(before.sameAs(shot()))
    }

    @Test
    fun fillColoursOnlyTheEnclosedArea() {
        openDrawing()
        // Draws a closed square 100 px wide around the centre: down at (-50,-50), then through the
        // other three corners and back to the start.
        board.performTouchInput {
            val c = center
            down(c + Offset(-50f, -50f))
            listOf(Offset(50f, -50f), Offset(50f, 50f), Offset(-50f, 50f), Offset(-50f, -50f)).forEach { moveTo(c + it) }
            up()
        }
        tap("🪣 Täida")
        compose.onNodeWithContentDescription("sinine").performScrollTo().performClick()
        // Tapping the centre, inside the square, fills from there.
        board.performTouchInput { click(center) }
        val s = shot()
        // (w/2+25, h/2+25) lies inside the square, whose corners are 50 px from the centre, and
        // off its outline, so it must take the chosen colour.
        assertEquals(0xFF1E88E5.toInt(), s.getPixel(s.width / 2 + 25, s.height / 2 + 25))
        // (w/2, 10) is above the square's top edge at h/2−50, so it stays paper only if the fill
        // did not leak past the outline.
        assertEquals(paper, s.getPixel(s.width / 2, 10))
    }

    @Test
    fun aStampLandsWhereTapped() {
        openDrawing()
        tap("🚗 Templid")
        tap("⭐")
        // Taps at one quarter across and one third down.
        board.performTouchInput { click(Offset(width / 4f, height / 3f)) }
        val s = shot()
        // The tapped spot must have the stamp's colour, while the mirrored spot at three quarters
        // across must still be paper.
        assertEquals(android.graphics.Color.rgb(0xFF, 0xC1, 0x07), s.getPixel(s.width / 4, s.height / 3))
        assertEquals(paper, s.getPixel(s.width * 3 / 4, s.height / 3))
    }

    @Test
    fun aSavedDrawingIsInMyDrawingsAndIsDeletedOnlyAfterConfirming() {
        openDrawing()
        board.performTouchInput { swipe(centerLeft + Offset(20f, 0f), centerRight - Offset(20f, 0f)) }
        tap("💾 Salvesta")
        // single() fails unless exactly one file was saved in the gallery directory for profile id
        // "mari".
        val file = DrawingGalleryStore.directory(kontroll.app, "mari").listFiles()!!.single()
        // A .png name and more than 32 bytes rule out an empty or near-empty file.
        assertTrue(file.name.endsWith(".png") && file.length() > 32)
        press("← Tagasi")
        tap("🖼️ Minu pildid")
        compose.onNodeWithContentDescription("Joonistus").performClick()
        press("Kustuta")
        // Answering no to the confirmation must keep the file; only the confirmed second attempt
        // removes it.
        press("Ei")
        assertTrue(file.exists())
        press("Kustuta")
        press("Jah, kustuta")
        assertFalse(file.exists())
        // With the only drawing gone, the gallery shows its empty-state text.
        compose.onNodeWithText("Siia tulevad sinu pildid!").assertExists()
    }

    @Test
    fun undoKeepsTwentyStepsAndAFillThatChangesNothingAddsNone() {
        // A bare DrawingBoard with no UI; ensureSize gives it a 40×40 surface before the fill.
        val b = DrawingBoard()
        b.ensureSize(40, 40)
        // Filling with the paper colour on a blank board changes 0 pixels, and the next check
        // expects that no undo step was recorded.
        assertEquals(0, b.floodFill(5f, 5f, b.paperColor))
        assertFalse(b.canUndo())
        // 25 pushes but only 20 undos succeed: generateSequence stops at the first undo() that
        // returns false, so count() is the number of successful undos.
        repeat(25) { b.pushUndo() }
        assertEquals(20, generateSequence { b.undo().takeIf { it } }.count())
    }
}
