/*
 * Runs the learning path for one child profile through the UI and checks the stored progress
 * directly. mari is a LearningProgressManager for the same application and profile id that
 * setUpDone() creates, so whatever the screens record can be read back at once. doneUpTo() seeds
 * progress before launch, so a test can start at a later section. Each test seeds first, then
 * calls setUpDone().launch(), taps its way into a lesson, and asserts completion flags, points and
 * review boxes.
 */
package com.alvitor.kontroll

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningTest {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    /**
     * Built with the test instance, before any rule runs, on the same application object that
     * KontrollApp holds.
     */
    private val mari = LearningProgressManager(kontroll.app, "mari")

    /**
     * click scrolls to the node first; tap clicks it where it is.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Section 0 completes every colour only. Any higher section also buys and completes shapes,
     * numbers 0–9 and letters, buying each section before marking its items.
     */
    private fun doneUpTo(section: Int) {
        ColorLearningContent.all().forEach { mari.markColorCompleted(it.id) }
        if (section < 1) return
        mari.buyShapes()
        ShapeLearningContent.all().forEach { mari.markShapeCompleted(it.id) }
        mari.buyNumbers()
        (0..9).forEach { mari.markNumberCompleted(it) }
        mari.buyLetters()
        LetterDrawingTemplates.allLetters().forEach { mari.markLetterCompleted(it) }
    }

    @Test
    fun theAdventureOpensTheColourLessonWhereAWrongPickGoesAndTheRightOneCompletes() {
        // No seeding, so the adventure starts at the first colour lesson.
        kontroll.setUpDone().launch()
        click("Alusta ▶")
        tap("Jäta vahele →")
        tap("Kollane")
        compose.onNodeWithText("Kus on kollane?").assertExists()
        // Skips the first content entry and finds the one other colour name shown as a content
        // description; single() fails unless exactly one is present.
        val wrong = ColorLearningContent.all().drop(1).map { it.nameEt }
            .single { compose.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(wrong).performScrollTo().performClick()
        // A wrong pick removes that choice from the screen and leaves the colour incomplete.
        compose.onNodeWithContentDescription(wrong).assertDoesNotExist()
        assertFalse(mari.isColorCompleted("yellow"))

        compose.onNodeWithContentDescription("kollane").performScrollTo().performClick()
        assertTrue(mari.isColorCompleted("yellow"))
        // From zero, one correct find gives exactly POINTS_PER_FIND.
        assertEquals(LearningProgressManager.POINTS_PER_FIND, mari.getPoints())
        click("Edasi ▶")
        compose.onNodeWithText("Kus on punane?").assertExists()
    }

    @Test
    fun afterAllColoursTheShapesDoorIsBoughtOnceWithThePoints() {
        doneUpTo(0)
        kontroll.setUpDone().launch()
        click("Ava ▶")
        // After doneUpTo(0), paying the 20-point price leaves 10, so finishing the colours must
        // have earned 30.
        tap("Ava uks · 20 ⭐")
        assertTrue(mari.isShapesPurchased())
        assertEquals(10, mari.getPoints())
        // A second purchase returns false and costs nothing.
        assertFalse(mari.buyShapes())
        assertEquals(10, mari.getPoints())
    }

    @Test
    fun aRightMathsAnswerCompletesItsProblem() {
        doneUpTo(1)
        kontroll.setUpDone().launch()
        click("Liida ▶")
        tap("Alusta ▶")
        assertTrue(mari.hasSeenMathUnlock())
        val points = mari.getPoints()
        // Reads the shown problem, such as "3 + 4 = ?", drops the suffix and splits it on spaces
        // into operand, operator and operand; "+" adds, anything else subtracts, so 7 is tapped
        // here.
        val shown = compose.onNodeWithText(" = ?", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val (a, op, b) = shown.removeSuffix(" = ?").split(" ")
        val answer = if (op == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
        click(answer.toString())
        assertEquals(1, mari.completedMathCount())
        assertEquals(points + LearningProgressManager.POINTS_PER_FIND, mari.getPoints())
    }

    @Test
    fun theMixOpensADueColourAsAReview() {
        mari.markColorCompleted("yellow")
        mari.markTopicDemoSeen("colors")
        // A due time of 0 lies in the past, so the review mix finds the completed colour due now.
        kontroll.prefs.edit().putLong("learn_mari_due_color:yellow", 0L).commit()
        kontroll.setUpDone().launch()
        click("🔁 Korda")
        compose.onNodeWithText("Kus on kollane?").assertExists()
        compose.onNodeWithContentDescription("kollane").performScrollTo().performClick()
        compose.onNodeWithText(ProcessPraise.onReviewSuccess()).assertExists()
        // One successful review leaves the skill in box 2.
        assertEquals(2, mari.skillBox(LearningProgressManager.skillColor("yellow")))
    }

    @Test
    fun toomasIntroRunsOnceForAChildWhoHasNotSeenIt() {
        // setUpDone() marks the intro as seen, so the key is removed afterwards to bring the intro
        // back for this launch.
        kontroll.setUpDone().prefs.edit().remove("learn_mari_toomas_intro").commit()
        kontroll.launch()
        compose.onNodeWithText("Tere, Mari! Mina olen Toomas.").assertExists()
        tap("Jäta vahele")
        // Skipping the intro leads to the launcher greeting, and the seen flag is stored.
        compose.onNodeWithText("Tere, Mari!").assertExists()
        assertTrue(mari.hasSeenToomasIntro())
    }
}
