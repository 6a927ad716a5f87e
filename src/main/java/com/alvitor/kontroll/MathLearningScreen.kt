/*
 * Gates an apple-arithmetic game behind the maths door. Until the section is both unlocked and its
 * notice seen, NextDoorScreen shows, and its callback re-reads those two flags. Once open,
 * problemNo picks a random problem and the problem and round counter key the answer options;
 * FindGameBoard then runs the round. The board's onNext bumps problemNo, which draws the next
 * problem and rebuilds the options.
 */
package com.alvitor.kontroll

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Apple maths: behind the letters and the unlock notice, one addition or subtraction at a time
 * with three answers, played on the find game's board; a right answer completes the problem.
 */
@Composable
fun MathLearningScreen(profileId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    // Remembered once and not recomputed from progress, so only the callback below can turn it
    // true.
    var open by remember { mutableStateOf(progress.isMathSectionUnlocked() && progress.hasSeenMathUnlock()) }
    if (!open) {
        NextDoorScreen(profileId, onBack, progress.mathLockHint()) {
            open = progress.isMathSectionUnlocked() && progress.hasSeenMathUnlock()
        }
        // Returning here keeps the game's state from being created while the door is shut.
        return
    }
    var problemNo by remember { mutableIntStateOf(0) }
    // Keyed on problemNo, so recompositions keep the same problem until onNext increments the
    // counter.
    val problem = remember(problemNo) { MathLearningContent.randomProblem() }
    val round = remember { mutableIntStateOf(0) }
    // The board receives round and can change it; each new value rebuilds the options for the same
    // problem.
    val options = remember(problem, round.intValue) {
        // Each offered number is right only if it equals problem.answer; for 3 + 2 with options 4,
        // 5 and 6, only 5 is correct.
        MathLearningContent.answerOptions(problem).map { n ->
            FindOption(n.toString(), n == problem.answer) { Text(n.toString(), fontSize = 44.sp, color = LearningColors.ink) }
        }
    }
    FindGameBoard(
        progress, profileId, LearningProgressManager.skillMath(problem.key),
        title = "${problem.a} ${problem.symbol()} ${problem.b} = ?",
        praiseName = NumberDrawingTemplates.countingWord(problem.answer),
        wasReview = false, round = round, options = options,
        onMarkComplete = { p, firstTry -> p.markMathExerciseDone(problem.key, firstTry) },
        backIcon = ComposableSingletonsFindLearningScreen.gameBackIcon,
        onBack = onBack,
        onNext = { problemNo++ },
        spoken = problem.promptSpoken(),
    ) {
        // Repeats the sum as apples: a = 3 and b = 2 give three apples, the symbol, then two
        // apples.
        Text(
            problem.titleLine() + "\n" + "🍎".repeat(problem.a) + " ${problem.symbol()} " + "🍎".repeat(problem.b),
            fontSize = 22.sp, color = LearningColors.inkSoft, textAlign = TextAlign.Center,
        )
    }
}
