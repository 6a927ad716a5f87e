/*
 * Runs a short letter-finding bonus round: once the profile's progress gate allows play, one
 * target letter is picked and spoken, and five tappable bubbles (balloons or fish) drift down the
 * screen, one of them always carrying the target. Each tap is logged and answered by speech, and a
 * correct tap adds a point. At three points the screen speaks a closing line and leaves through
 * onBack. The speech helper is shared by the gate, the taps and the finish, and it is shut down
 * when the screen leaves composition.
 */
package com.alvitor.kontroll

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Boonusmängud (õhupall / kalapüük); avanevad ainult siis, kui unlockBonusPlay() lubab. */
@Composable
fun BonusGamesScreen(
    profileId: String,
    kind: BonusGameKind = BonusGameKind.BALLOONS,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on profileId, so switching profiles builds a fresh manager, while the speech helper
    // lives as long as the screen.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val speech = remember { ToomasSpeechHelper(context) }
    var score by remember { mutableIntStateOf(0) }
    var target by remember { mutableStateOf("A") }
    // Starts false, so the first frames show only the plain dark box until the gate check below
    // sets it.
    var allowed by remember { mutableStateOf(false) }

    // onDispose clears the speaking callback and then shuts speech down, so speech stops when the
    // screen leaves.
    DisposableEffect(Unit) {
        AppLog.screen("bonus_$kind", "profile=$profileId")
        speech.onSpeakingChanged = { }
        onDispose {
            speech.onSpeakingChanged = null
            speech.shutdown()
        }
    }

    LaunchedEffect(Unit) {
        // When play is denied, the screen logs the star and point counts, speaks the reason, waits
        // 1800 ms and leaves; the return skips picking a target.
        allowed = progress.unlockBonusPlay()
        if (!allowed) {
            AppLog.event("bonus_denied", "stars=${progress.getBonusStars()} pts=${progress.getPoints()}")
            speech.speakLesson("Boonusmänguks vaja kleepsu või 15 punkti. Õpi oskus selgeks!")
            delay(1800)
            onBack()
            return@LaunchedEffect
        }
        // The target comes from eight letters, but the bubble pool below has no 'I'. That still
        // works because the target is always added to the bubbles separately.
        val letters = listOf('A', 'E', 'I', 'O', 'U', 'M', 'S', 'T')
        target = letters.random().toString()
        val sound = LetterDrawingTemplates.phoneme(target[0])
        speech.speakLesson("Leia täht $target. Häälik on $sound.")
    }

    if (!allowed) {
        Box(Modifier.fillMaxSize().background(Color(0xFF37474F)))
        return
    }

    val bg = if (kind == BonusGameKind.FISHING)
        listOf(Color(0xFF0277BD), Color(0xFF4FC3F7), Color(0xFFB3E5FC))
    else
        listOf(Color(0xFFE1BEE7), Color(0xFFF8BBD0), Color(0xFFFFE0B2))

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(bg)), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.learningChromeInsets().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("← Tagasi", modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = .25f)).clickable { onBack() }.padding(8.dp), color = Color.White, fontSize = 18.sp)
                Text("⭐ $score", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                if (kind == BonusGameKind.FISHING) "Püüa täht $target!" else "Puuduta õhupalli $target!",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
        }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            val letters = remember(target) {
                (listOf(target[0]) + listOf('A', 'E', 'M', 'S', 'O', 'T', 'U').shuffled()).distinct().take(5).shuffled()
            }
            val maxW = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            letters.forEachIndexed { index, ch ->
                val onTap = remember(ch, context, profileId, speech) {
                    {
                        if (ch.toString() == target) {
                            score += 1
                            AppLog.learn(context, profileId, "bonus", ch.toString(), "win", "score=$score")
                            speech.speakReact(ProcessPraise.onFirstTrySuccess(""))
                        } else {
                            AppLog.learn(context, profileId, "bonus", ch.toString(), "fail", "want=$target")
                            speech.speakReact("Proovi uuesti!")
                        }
                    }
                }
                FloatingLetter(letter = ch, index = index, maxW = maxW, maxH = maxH, fishing = kind == BonusGameKind.FISHING, onTap = onTap)
            }
        }

        // The effect is keyed on score, so a fourth tap restarts it. It waits for the praise to
        // finish, speaks the closing line, and waits again before leaving.
        if (score >= 3) {
            LaunchedEffect(score) {
                speech.waitUntilQuiet()
                speech.speakLesson("Super boonusmäng!")
                speech.waitUntilQuiet()
                onBack()
            }
        }
    }
}

@Composable
private fun FloatingLetter(
    letter: Char, index: Int, maxW: Float, maxH: Float, fishing: Boolean, onTap: () -> Unit
) {
    val density = LocalDensity.current
    // Goes from 0 to 1 and jumps back on each cycle. Each bubble starts index × 180 ms late and
    // runs a 3500 + index × 400 ms cycle, so they drift out of step; index 2 starts at 360 ms with
    // a 4300 ms cycle.
    val offsetY = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(index * 180L)
        offsetY.animateTo(1f, infiniteRepeatable(tween(3500 + index * 400, easing = LinearEasing), RepeatMode.Restart))
    }
    // With at most five letters, index % 5 puts bubbles at 0.10, 0.26, 0.42, 0.58 and 0.74 of the
    // width.
    val x = maxW * (0.1f + (index % 5) * 0.16f)
    val yBase = if (fishing) 0.55f else 0.25f
    // The bubble falls 0.35 of the height from its base, for example from 0.55 to 0.90 when
    // fishing. Pixels are converted to dp because offset takes dp.
    val y = (yBase + offsetY.value * 0.35f) * maxH
    Box(
        Modifier
            .offset(with(density) { x.toDp() }, with(density) { y.toDp() })
            .size(64.dp)
            .clip(CircleShape)
            .background(if (fishing) Color(0xFFFFF59D) else Color(0xFFEF5350))
            .clickable { onTap() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (fishing) "🐟$letter" else letter.toString(),
            color = if (fishing) Color(0xFF37474F) else Color.White,
            fontSize = if (fishing) 20.sp else 28.sp, fontWeight = FontWeight.Bold
        )
    }
}
