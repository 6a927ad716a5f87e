/*
 * Runs a five-round preschool drill in which the child either counts apples or picks the bigger of
 * two piles, depending on mode. Each round's random numbers are remembered and keyed on round, so
 * they stay fixed until round changes. One effect resets the per-round flags, and another narrates
 * the prompt. A correct tap sets locked, awards points and increments wins. A third effect, keyed
 * on wins, waits for speech to go quiet and then either sets round to wins for a new puzzle or
 * finishes the session. The flags locked, firstTry, feedback and highlightIndex are shared between
 * the tap handlers and the effects.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Pause after each spoken counting word, so each apple stays highlighted for about 950 ms before
 * the next one lights up.
 */
private const val COUNT_PACE_MS = 950L

@Composable
fun CountCompareScreen(
    profileId: String,
    mode: CountCompareMode,
    onBack: () -> Unit,
    onFinished: () -> Unit = onBack
) {
    val context = LocalContext.current
    // Keyed on profileId, so switching profile builds a manager for that profile. Night mode is
    // read again on every recomposition.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val night = progress.isNightMode()
    // Remembered with no key, so one helper lives for the whole screen; the DisposableEffect below
    // shuts it down.
    val speech = remember { ToomasSpeechHelper(context) }
    var isSpeaking by remember { mutableStateOf(false) }
    // Index of the current puzzle. Changing it re-rolls the remembered random values and restarts
    // the keyed effects.
    var round by remember { mutableIntStateOf(0) }
    val maxRounds = 5
    var wins by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var firstTry by remember { mutableStateOf(true) }
    // Set by a correct tap so that later taps do nothing and the counting loop stops; the reset
    // effect clears it when round changes.
    var locked by remember { mutableStateOf(false) }
    // -1 means no apple is highlighted; otherwise it is the zero-based index of the apple being
    // counted aloud.
    var highlightIndex by remember { mutableIntStateOf(-1) }
    // Bumped by the listen button; because it is a key of the narration effect, each bump replays
    // the counting.
    var listenTick by remember { mutableIntStateOf(0) }
    val kind = if (mode == CountCompareMode.COUNT) "count" else "compare"

    // The upper bound of nextInt is exclusive, so the target is 1 to 5 and the piles are 1 to 6.
    val countTarget = remember(round) { Random.nextInt(1, 6) }
    val leftCount = remember(round) { Random.nextInt(1, 7) }
    // Re-roll until the piles differ so one of them is strictly bigger.
    val rightCount = remember(round) {
        var v: Int
        do {
            v = Random.nextInt(1, 7)
        } while (v == leftCount)
        v
    }
    // Because the piles can never be equal, this alone decides which pile is the correct answer.
    val compareBiggerLeft = leftCount > rightCount

    // Keyed on Unit, so it runs once while the screen is in composition. It logs the session start
    // and mirrors the speaking state into isSpeaking for the dog animation.
    DisposableEffect(Unit) {
        AppLog.screen(kind, "profile=$profileId")
        AppLog.learn(context, profileId, kind, "session", "start")
        speech.onSpeakingChanged = { isSpeaking = it }
        onDispose { speech.shutdown() }
    }

    // Clears the flags for a fresh round, so the new puzzle starts unlocked, with no message and a
    // first-try bonus still possible.
    LaunchedEffect(round, mode) {
        firstTry = true
        feedback = null
        locked = false
    }

    LaunchedEffect(round, mode, listenTick) {
        // Skips narration for a round that is already answered.
        if (locked) return@LaunchedEffect
        highlightIndex = -1
        speech.stop()
        // speech.stop() cuts off any earlier prompt; the short delay leaves a gap before the new
        // one starts.
        delay(180)
        when (mode) {
            CountCompareMode.COUNT -> {
                // Example: with countTarget 3, the loop highlights indexes 0, 1 and 2 while
                // speaking the words for 1, 2 and 3, about 2.85 s in all, then clears the
                // highlight.
                for (n in 1..countTarget) {
                    // A correct tap in the middle of counting sets locked, which ends the loop
                    // early and skips the closing question.
                    if (locked) break
                    highlightIndex = n - 1
                    speech.speakLocal(NumberDrawingTemplates.countingWord(n))
                    delay(COUNT_PACE_MS)
                }
                highlightIndex = -1
                if (locked) return@LaunchedEffect
                delay(220)
                speech.speakLocal("Mitu õuna sa näed? Puuduta õiget arvu.")
            }
            else -> {
                // Compare mode speaks a single prompt and uses no highlighting.
                speech.speakLesson("Kumb hunnik on suurem? Puuduta seda, kus on rohkem.")
            }
        }
    }

    // The initial value 0 is skipped. Waiting for quiet lets the praise finish first. Example: the
    // third win gives wins 3, which is below 5, so round becomes 3. The fifth win gives wins 5, so
    // the closing line is spoken and onFinished runs.
    LaunchedEffect(wins) {
        if (wins <= 0) return@LaunchedEffect
        speech.waitUntilQuiet()
        if (wins < maxRounds) {
            round = wins
        } else {
            if (mode == CountCompareMode.COUNT) {
                // Only counting mode records its intro as done; comparison only gets a spoken
                // send-off.
                progress.markCountIntroDone()
                speech.speakLesson("Valmis! Nüüd oskad loendada.")
            } else {
                speech.speakLesson("Tubli võrdlemine!")
            }
            speech.waitUntilQuiet()
            onFinished()
        }
    }

    // A dark blue gradient for night mode and a warm cream gradient for day.
    val bg = if (night) {
        Brush.verticalGradient(listOf(Color(0xFF1A237E), Color(0xFF0D47A1), Color(0xFF263238)))
    } else {
        Brush.verticalGradient(listOf(Color(0xFFFFF8E1), Color(0xFFFFECB3), Color(0xFFE8F5E9)))
    }

    Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .learningChromeInsets()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "← Tagasi",
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack).padding(8.dp),
                    color = Color(0xFF5D4037),
                    fontSize = 18.sp
                )
                // Score shown as wins out of the five rounds.
                Text("$wins/$maxRounds", color = Color(0xFF6D4C41), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            AnimatedToomasDog(
                isSpeaking = isSpeaking,
                size = 110.dp,
                happy = wins > 0
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (mode == CountCompareMode.COUNT) "Mitu õuna?" else "Kumb on rohkem?",
                color = Color(0xFF4E342E),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            if (mode == CountCompareMode.COUNT) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "🔊 Kuula",
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFFFFFF).copy(alpha = 0.7f))
                        .clickable(enabled = !locked) { listenTick++ }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color(0xFF1565C0),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Shows the most recent praise or wrong-answer message until the reset effect clears
            // it.
            feedback?.let { Text(it, color = Color(0xFF2E7D32), fontSize = 16.sp, textAlign = TextAlign.Center) }

            Spacer(Modifier.height(16.dp))
            if (mode == CountCompareMode.COUNT) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Draws one apple per item to count; the one being spoken is enlarged and
                    // circled in yellow.
                    repeat(countTarget) { idx ->
                        val highlight = highlightIndex == idx
                        Text(
                            "🍎",
                            fontSize = if (highlight) 50.sp else 42.sp,
                            modifier = Modifier
                                .padding(4.dp)
                                .then(
                                    if (highlight) {
                                        Modifier
                                            .clip(CircleShape)
                                            .background(Color(0xFFFFF59D).copy(alpha = 0.85f))
                                            .padding(6.dp)
                                    } else {
                                        Modifier
                                    }
                                )
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
                // Two distractors from 1 to 6 plus the target, so there are always three distinct
                // numbers. Example: a target of 4 filters to [1,2,3,5,6], takes two such as [6,2],
                // adds 4, and then shuffles, giving for instance [2,4,6]. Keyed on round, so the
                // order holds while the round lasts.
                val options = remember(round) {
                    (1..6).filter { it != countTarget }.shuffled().take(2).plus(countTarget).shuffled()
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    options.forEach { n ->
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF7043))
                                .clickable {
                                    // The locked check stops fast repeated taps from awarding
                                    // points or counting a win twice. Incrementing wins triggers
                                    // the advance effect.
                                    if (n == countTarget) {
                                        if (!locked) {
                                            locked = true
                                            highlightIndex = -1
                                            speech.stop()
                                            // Points depend on whether any wrong tap came earlier
                                            // in this round.
                                            val pts = progress.awardComparePoints(firstTry)
                                            wins++
                                            AppLog.learn(context, profileId, kind, countTarget.toString(), "win", "firstTry=$firstTry pts=$pts")
                                            feedback = ProcessPraise.onFirstTrySuccess("")
                                            speech.speakReact(feedback!!)
                                        }
                                    } else {
                                        // A wrong tap removes the first-try bonus for this round.
                                        // It is ignored once the correct answer has locked the
                                        // round.
                                        if (!locked) {
                                            firstTry = false
                                            AppLog.learn(context, profileId, kind, "round$round", "fail")
                                            feedback = ProcessPraise.onWrong()
                                            speech.speakReact(feedback!!)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(n.toString(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Pile A follows the same correct and wrong logic as the number buttons and is
                    // the correct choice when compareBiggerLeft is true.
                    ComparePile(count = leftCount, label = "A") {
                        if (compareBiggerLeft) {
                            if (!locked) {
                                locked = true
                                highlightIndex = -1
                                speech.stop()
                                val pts = progress.awardComparePoints(firstTry)
                                wins++
                                AppLog.learn(context, profileId, kind, Math.max(leftCount, rightCount).toString(), "win", "firstTry=$firstTry pts=$pts")
                                feedback = ProcessPraise.onFirstTrySuccess("")
                                speech.speakReact(feedback!!)
                            }
                        } else if (!locked) {
                            firstTry = false
                            AppLog.learn(context, profileId, kind, "round$round", "fail")
                            feedback = ProcessPraise.onWrong()
                            speech.speakReact(feedback!!)
                        }
                    }
                    // Pile B is the mirror of pile A and is correct when the right pile is larger.
                    ComparePile(count = rightCount, label = "B") {
                        if (!compareBiggerLeft) {
                            if (!locked) {
                                locked = true
                                highlightIndex = -1
                                speech.stop()
                                val pts = progress.awardComparePoints(firstTry)
                                wins++
                                AppLog.learn(context, profileId, kind, Math.max(leftCount, rightCount).toString(), "win", "firstTry=$firstTry pts=$pts")
                                feedback = ProcessPraise.onFirstTrySuccess("")
                                speech.speakReact(feedback!!)
                            }
                        } else if (!locked) {
                            firstTry = false
                            AppLog.learn(context, profileId, kind, "round$round", "fail")
                            feedback = ProcessPraise.onWrong()
                            speech.speakReact(feedback!!)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a labelled white card with count blue dots stacked in one column. The whole card is the
 * tap target for onClick.
 */
@Composable
private fun ComparePile(count: Int, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Color(0xFF6D4C41), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            repeat(count) {
                Text("🔵", fontSize = 28.sp)
            }
        }
    }
}
