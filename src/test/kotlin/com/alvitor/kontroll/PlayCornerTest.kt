/*
 * Plays each play-corner game (balloons, two bonus games, maze, puzzle, rocket and Toomas's shop)
 * as the profile mari, opened from its tile on the kid home. Points are seeded through
 * LearningProgressManager before launch. Outcomes are checked on screen and in today's
 * DailyLearningStore entries, which learned() renders as "id result". Timed games switch the
 * compose clock to manual, so the test alone decides how much game time passes. The shop test
 * compares whole-window bitmaps drawn straight from the decor view.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The play corner, each game opened from the kid home's tile as the child does. */
@RunWith(RobolectricTestRunner::class)
class PlayCornerTest {
    @get:Rule(order = 0)
    val kontroll = KontrollApp()

    /**
     * order = 1 places the compose rule inside KontrollApp.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val progress by lazy { LearningProgressManager(kontroll.app, "mari") }

    private fun launch() {
        kontroll.setUpDone().launch()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Uses onAllNodes, so a missing node gives false instead of failing the way assertExists
     * would.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Joins every text piece of the node with joinToString's default ", " separator.
     */
    private fun SemanticsNodeInteraction.text() = fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * For example, a won first maze reads "1 win", and the balloons test keeps only the part after
     * the space.
     */
    private fun learned(kind: String) =
        DailyLearningStore(kontroll.app, "mari").todayEntries().filter { it.kind == kind }.map { "${it.id} ${it.result}" }

    /** The game pieces: what can be tapped and shows no text. */
    private fun pieces() = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))

    @Test
    fun aTappedBalloonPopsAndCountsAndTheRoundEndsAfterItsTime() {
        // Ten points beforehand let the round score (⭐ 1) and the running total (⭐ 11) show as
        // separate texts.
        progress.addPoints(10)
        launch()
        tap("🎈 Õhupallid")
        // With autoAdvance off, time moves only on advanceTimeBy. The 2,500 ms let balloons appear
        // before the tap.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_500)
        pieces().onFirst().performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("⭐ 1").assertExists()
        compose.onNodeWithText("⭐ 11").assertExists()
        compose.mainClock.advanceTimeBy(35_000)
        // At 2,500 + 500 + 35,000 = 38,000 ms the round is still running.
        assertFalse(exists("Said 1 punkti!"))
        compose.mainClock.advanceTimeBy(3_000)
        // By 41,000 ms it has ended, so the round lasts between 38 and 41 s of compose time.
        compose.onNodeWithText("Said 1 punkti!").assertExists()
        compose.onNodeWithText("Kokku 11 punkti").assertExists()
        // One pop is logged, then the end of the round.
        assertEquals(listOf("pop", "end"), learned("balloons").map { it.substringAfter(' ') })
    }

    @Test
    fun aBonusGameIsRefusedWithoutAStarOr15PointsAndPaidWithEitherStarFirst() {
        launch()
        tap("🎁 Boonus: tähepallid")
        compose.mainClock.advanceTimeBy(2_000)
        // With no points and no bonus star, the bonus tile leaves the child on the kid home.
        compose.onNodeWithText("Tere, Mari!").assertExists()
        progress.addPoints(15)
        tap("🎁 Boonus: tähepallid")
        compose.onNodeWithText("Puuduta õhupalli", substring = true).assertExists()
        // The 15 points are paid in full, from 15 to 0.
        assertEquals(0, progress.getPoints())
        compose.onNodeWithText("← Tagasi").performClick()

        // Three successes on one skill earn a bonus star here. The check below (0 stars, 15 points
        // after entering) shows the star is spent before any points.
        repeat(3) { progress.recordSkillSuccess("color:red") }
        progress.addPoints(15)
        tap("🎣 Boonus: kalapüük")
        // The target letter is read out of the "Püüa täht X!" prompt.
        val target = compose.onNodeWithText("Püüa täht", substring = true).text().removePrefix("Püüa täht ").removeSuffix("!")
        assertEquals(0 to 15, progress.getBonusStars() to progress.getPoints())
        // Three catches of the fish carrying the target letter.
        repeat(3) { compose.onNodeWithText("🐟$target").performClick() }
        // Toomas waits, on the device's clock, until each praise is spoken, then goes home.
        repeat(2) {
            compose.mainClock.advanceTimeBy(1_000)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(8))
        }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Tere, Mari!").assertExists()
        // Each catch is logged as a win under the letter's id.
        assertEquals(List(3) { "$target win" }, learned("bonus"))
    }

    @Test
    fun theMazeIsWonByLeadingToomasToTheGoalAndTheNextMazeFollows() {
        launch()
        tap("🧭 Labürint")
        // Down the left corridor until the wall stops Toomas, then right to the house.
        compose.onRoot().performTouchInput { swipe(center, center + Offset(0f, height / 3f)) }
        assertFalse(exists("Leidsid tee!"))
        compose.onRoot().performTouchInput { swipe(center, center + Offset(width / 3f, 0f)) }
        compose.onNodeWithText("Leidsid tee!").performClick()
        compose.onNodeWithText("Labürint 2/5").assertExists()
        // Entries carry the maze number as their id.
        assertEquals(listOf("1 win"), learned("maze"))
    }

    @Test
    fun thePuzzleIsSolvedBySwappingTilesIntoPlace() {
        launch()
        tap("🧩 Pusle")
        val tiles = pieces()
        // Neighbour swaps that pass through every order of four tiles, so the shuffle is undone.
        for (i in "21020120210201202102012".map { it - '0' }) {
            if (exists("Pilt on koos!")) break
            tiles[i].performClick()
            tiles[i + 1].performClick()
        }
        compose.onNodeWithText("Valmis!").assertExists()
        compose.onNodeWithText("Pilt on koos!").performClick()
        compose.onNodeWithText("Maja").assertExists()
        assertEquals(listOf("Toomas win"), learned("puzzle"))
    }

    @Test
    fun theRocketCountsStarsAndLivesToAWinOrALoss() {
        launch()
        tap("🚀 Rakett")
        compose.mainClock.autoAdvance = false
        // The rocket sweeps up and down the middle, meeting stars and rocks alike.
        var step = 0
        while (!exists("Puuduta, et lennata jälle") && step < 4_000) {
            val y = 0.18f + step++ % 8 * 0.1f
            compose.onRoot().performTouchInput { down(Offset(width / 2f, height * y)); up() }
            compose.mainClock.advanceTimeBy(32)
        }
        val bar = compose.onNodeWithText("süda", substring = true).text()
        val won = exists("Jõudsime kohale!")
        // A win must show ⭐ 10 / 10, and a loss must end with 0 hearts. The bar text is the
        // assertion message.
        assertTrue(bar, if (won) bar.startsWith("⭐ 10 / 10") else bar.endsWith(" 0 süda"))
        // For example, "⭐ 7 / 10   0 süda" yields "7".
        val score = bar.substringAfter("⭐ ").substringBefore(" /")
        assertEquals(listOf("$score ${if (won) "win" else "fail"}"), learned("rocket"))
        compose.onNodeWithText("Puuduta, et lennata jälle").performClick()
        compose.mainClock.advanceTimeBy(100)
        // After 100 ms, a replay starts over at 0 stars and 3 hearts.
        compose.onNodeWithText("⭐ 0 / 10   3 süda").assertExists()
    }

    /** The whole window, drawn straight from the view (captureToImage waits for a draw Robolectric never runs). */
    private fun shot(): Bitmap {
        // single() fails unless exactly one activity is resumed. The bitmap matches the decor
        // view's size, and drawing runs on the UI thread.
        val view = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { compose.runOnUiThread { view.draw(android.graphics.Canvas(it)) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theShopTriesOnBuysAndTogglesAndTheHomeDogWearsIt() {
        // Fifty-five points cover the hat, scarf and collar, but not the shades after them.
        progress.addPoints(55)
        launch()
        compose.onNodeWithText("Tere, Mari!").assertExists()
        val home = shot()
        tap("🛍️ Toomase pood")
        fun item(id: String, title: String) {
            // Scrolls the shop's lazy list to the item's key first, because the item's title may
            // not be composed until it is in view.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey(id)
            compose.onNodeWithText(title).performClick()
        }
        item("hat", "Müts")
        // The first tap only tries the hat on and does not buy it.
        compose.onNodeWithText("Proovin: Müts").assertExists()
        assertFalse(progress.ownsCosmetic("hat"))
        item("hat", "Müts")
        // The second tap buys it, and points fall from 55 to 35.
        assertEquals(35, progress.getPoints())
        compose.onNodeWithText("Seljas: Müts").assertExists()
        item("hat", "Müts")
        // A third tap takes the hat off, and a fourth puts it back on.
        compose.onNodeWithText("Seljas: Ilma riieteta").assertExists()
        item("hat", "Müts")
        repeat(2) { item("scarf", "Sall") }
        repeat(2) { item("collar", "Kuldne kaelarihm") }
        // Wearing the collar has taken the scarf off, so the two are not worn together.
        compose.onNodeWithText("Seljas: Müts · Kuldne kaelarihm").assertExists()
        item("scarf", "Sall")
        // Tapping the owned scarf swaps it back in place of the collar.
        compose.onNodeWithText("Seljas: Müts · Sall").assertExists()
        repeat(2) { item("shades", "Päikeseprillid") }
        compose.onNodeWithText("Vaja 30★").assertExists()
        // Scarf and collar together cost 33 points, which leaves 2, short of the 30 that the
        // shades need.
        assertEquals(false to 2, progress.ownsCosmetic("shades") to progress.getPoints())

        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("Tere, Mari!").assertExists()
        assertEquals(ToomasCosmetics(hat = true, scarf = true), progress.equippedCosmetics())
        // Only the dog can change: the home is otherwise drawn the same, pixel for pixel.
        assertFalse(home.sameAs(shot()))
    }
}
