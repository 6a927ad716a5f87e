/*
 * Drives the numbers, letters and comparing screens from the kid home under Robolectric, seeding
 * the profile mari's progress straight into shared preferences so each test starts at the step it
 * checks. Seeding is always committed before open(), which marks setup done and launches the app.
 * Each test then taps a home tile and acts on Compose nodes, and it reads results back through
 * LearningProgressManager. Tracing is simulated by scaling stroke points to the drawing node.
 * Spoken feedback is waited out by moving both the compose clock and the main looper.
 */
package com.alvitor.kontroll

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NumbersLettersTest {
    /**
     * order = 0 makes this rule wrap the compose rule, so it is set up first and torn down last.
     */
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Lazy, because field initializers run before the rules apply; kontroll.app is first read
     * inside a test, after the rules are in place.
     */
    private val progress by lazy { LearningProgressManager(kontroll.app, "mari") }

    /** Colours and shapes done and the numbers gate bought, with points left at 0. */
    private fun numbersOpen(countDone: Boolean = true) {
        val e = kontroll.prefs.edit()
        // Every colour and shape lesson is marked done by id, with keys of the form
        // learn_mari_<topic>_done_<id>.
        ColorLearningContent.all().forEach { e.putBoolean("learn_mari_color_done_${it.id}", true) }
        ShapeLearningContent.all().forEach { e.putBoolean("learn_mari_shape_done_${it.id}", true) }
        // With countDone false the counting intro stays unfinished, and the counting test then
        // meets five counting rounds before the digit list. commit() writes synchronously, so the
        // values are in place before launch.
        e.putBoolean("learn_mari_buy_numbers", true).putBoolean("learn_mari_count_intro", countDone).commit()
    }

    private fun open(tile: String) {
        kontroll.setUpDone().launch()
        // performScrollTo is needed because the tile can lie below the visible part of the home
        // screen.
        compose.onNodeWithText(tile).performScrollTo().performClick()
    }

    /** Toomas's speech waits on the device clock, the screens' delays on the compose clock: both move on. */
    private fun waitOutSpeech() = repeat(3) {
        // Three passes of 8 s each move both clocks 24 s in all.
        compose.mainClock.advanceTimeBy(8_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    }

    /**
     * Stroke points are fractions of the canvas. For example, (0.5, 0.25) on a 400×800 canvas
     * lands at (200, 200). The first point is the touch-down, the rest are moves, and up() ends
     * the stroke. An empty list fails at stroke[0].
     */
    private fun trace(stroke: List<Offset>) {
        compose.onNodeWithContentDescription("Joonista siia").performTouchInput {
            down(Offset(stroke[0].x * width, stroke[0].y * height))
            stroke.drop(1).forEach { moveTo(Offset(it.x * width, it.y * height)) }
            up()
        }
    }

    @Test
    fun tracingADigitMarksItDoneAddsAStoneAndTheNextDigitFollows() {
        numbersOpen()
        open("🔢 Numbrid")
        // Skipping the demo is enough to record it as seen, as the next line checks.
        compose.onNodeWithText("Jäta vahele →").performClick()
        assertTrue(progress.hasSeenTopicDemo("numbers"))
        compose.onNodeWithText("üks").performClick()
        // Points start at 0 (numbersOpen adds none), so after one lesson the total equals
        // POINTS_PER_LESSON exactly.
        trace(TracePathBuilder.digit1())
        compose.onNodeWithText("Harjutasid tubli!").assertExists()
        assertTrue(progress.isNumberCompleted(1))
        assertEquals(1, progress.houseStones())
        assertEquals(LearningProgressManager.POINTS_PER_LESSON, progress.getPoints())
        compose.onNodeWithText("Järgmine ▶").performClick()
        compose.onNodeWithText("Kaks (2)").assertExists()
    }

    @Test
    fun aStrokeStartedAwayFromItsStartDotOrLeftHalfwayIsNotAccepted() {
        numbersOpen()
        // Marking the numbers demo as seen opens the digit list directly, with no skip button to
        // press.
        kontroll.prefs.edit().putBoolean("learn_mari_demo_numbers", true).commit()
        open("🔢 Numbrid")
        compose.onNodeWithText("üks").performClick()
        val one = TracePathBuilder.digit1()
        // Traced backwards, the stroke begins at the end dot, which gives the start-dot message.
        trace(one.reversed())
        compose.onNodeWithText("Proovi uuesti. Alusta rohelisest täpist.").assertExists()
        // Only the first half of the path is traced, so the stroke starts right but never reaches
        // the end dot. Neither attempt completes the digit.
        trace(one.take(one.size / 2))
        compose.onNodeWithText("Proovi uuesti. Tõmba aeglasemalt rohelisest punaseni.").assertExists()
        assertFalse(progress.isNumberCompleted(1))
        compose.onNodeWithText("Harjutasid tubli!").assertDoesNotExist()
    }

    @Test
    fun theLastDigitRaisesTheLettersOffer() {
        numbersOpen()
        val e = kontroll.prefs.edit().putBoolean("learn_mari_demo_numbers", true)
        (1..9).forEach { e.putBoolean("learn_mari_num_done_$it", true) }
        e.commit()
        open("🔢 Numbrid")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("null"))
        compose.onNodeWithText("null").performClick()
        trace(TracePathBuilder.digit0())
        compose.onNodeWithText("Järgmine ▶").performClick()
        // Finishing the last open digit queues the letters offer and returns to the kid home.
        assertEquals("letters", progress.getPendingUnlockOffer())
        compose.onNodeWithText("Tere, Mari!").assertExists()
    }

    @Test
    fun countingRoundsAwardTheirPointsAndMarkTheIntroDone() {
        numbersOpen(countDone = false)
        kontroll.prefs.edit().putBoolean("learn_mari_demo_numbers", true).commit()
        open("🔢 Numbrid")
        // The counter reads "0/5" before the first answer. The right answer is the number of 🍎
        // nodes on screen, and waitOutSpeech lets the praise and the next round arrive.
        repeat(5) { round ->
            compose.onNodeWithText("$round/5").assertExists()
            val apples = compose.onAllNodesWithText("🍎").fetchSemanticsNodes().size
            compose.onNodeWithText("$apples").performClick()
            waitOutSpeech()
        }
        compose.onNodeWithText("Õpime numbreid").assertExists()
        assertTrue(progress.hasDoneCountIntro())
        // Five right answers from a start of 0 end at 10 points.
        assertEquals(10, progress.getPoints())
    }

    @Test
    fun aLetterTracedIsMarkedDone() {
        numbersOpen()
        val e = kontroll.prefs.edit().putBoolean("learn_mari_buy_letters", true)
        (0..9).forEach { e.putBoolean("learn_mari_num_done_$it", true) }
        // All ten digits are done and the letters gate is bought, so the letters tile is open.
        e.commit()
        open("🔤 Tähed")
        compose.onNodeWithText("Jäta vahele →").performClick()
        compose.onNodeWithText("A").performClick()
        // letterA() gives several strokes, and each is traced as its own touch gesture, in order.
        LetterPathBuilder.letterA().forEach { trace(it) }
        compose.onNodeWithText("Joonistasid tähe A — häälik aaa!").assertExists()
        assertTrue(progress.isLetterCompleted('A'))
        // Completing A unlocks E.
        assertTrue(progress.isLetterUnlocked('E'))
    }

    @Test
    fun comparingPicksTheBiggerPileWithinTheDaysCap() {
        // Today's date is written in the same yyyy-MM-dd form as the stored day key, so the seeded
        // 9 points count as earned today.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        kontroll.prefs.edit().putString("learn_mari_compare_day", today).putInt("learn_mari_compare_day_pts", 9).commit()
        open("⚖️ Kumb on rohkem?")
        // Each pile is one clickable node holding its label and its dots.
        fun dots(pile: String) = compose.onNodeWithText(pile).fetchSemanticsNode().config[SemanticsProperties.Text].count { it.text == "🔵" }
        // Recomputed every round, because each round deals new piles.
        fun piles() = if (dots("A") > dots("B")) "A" to "B" else "B" to "A"
        compose.onNodeWithText(piles().first).performClick()
        waitOutSpeech()
        compose.onNodeWithText("1/5").assertExists()
        // With 9 already earned today, the first right answer still pays 1 point.
        assertEquals(1, progress.getPoints())
        val (bigger, smaller) = piles()
        // A wrong pick leaves the counter at 1/5.
        compose.onNodeWithText(smaller).performClick()
        waitOutSpeech()
        compose.onNodeWithText("1/5").assertExists()
        compose.onNodeWithText(bigger).performClick()
        waitOutSpeech()
        compose.onNodeWithText("2/5").assertExists()
        // The second right answer advances the round but pays nothing, so the day's total stays
        // where it was.
        assertEquals(1, progress.getPoints())
    }
}
