/*
 * Shows the intro in which Toomas greets the child and plays five timed scenes, each with a line
 * of text, a spoken text and flags that choose which pictures appear. A LaunchedEffect steps
 * sceneIndex through the scenes, and the layout below redraws from whichever scene that index
 * points to. The speech helper reports speaking through a callback that feeds the dog's scale, and
 * that callback is attached on entry and cleared on disposal. The timer reaching the end and the
 * skip button both go through complete, which the finished flag lets act only once, and it marks
 * the intro seen for the profile before calling onDone.
 */
package com.alvitor.kontroll

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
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
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun ToomasIntroScreen(profileId: String, childName: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // Keyed on profileId, so a different profile gets its own manager. The speech helper has no
    // key and lives as long as this composition.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val speech = remember { ToomasSpeechHelper(context) }
    // Written only by the speech helper's callback. It drives the dog's scale and its isSpeaking
    // flag.
    var speaking by remember { mutableStateOf(false) }
    // Read by complete and by the scene loop. Once true, neither of them does any more work.
    var finished by remember { mutableStateOf(false) }
    var sceneIndex by remember { mutableIntStateOf(0) }

    // A blank or whitespace-only name becomes "sõber", and a name such as " Mari " is shown as
    // "Mari".
    val safeName = childName.trim().ifBlank { "sõber" }
    // Only the first scene's spoken text uses this form. The text shown on screen keeps safeName.
    val speakableName = EstonianSpeechText.speakableName(safeName)
    // Rebuilt only when a name changes. The hold times add up to 15200 ms, and the loop waits
    // another 350 ms before it finishes.
    val scenes = remember(safeName, speakableName) {
        listOf(
            IntroScene(
                line = "Tere, $safeName! Mina olen Toomas.",
                spoken = "Tere, $speakableName! Mina olen Toomas.",
                holdMs = 3000,
            ),
            IntroScene(
                line = "See on meie õpperuum — siin mängime koos!",
                showHouse = true,
                holdMs = 3000,
            ),
            IntroScene(
                line = "Kõigepealt õpime värve. Siis tulevad kujundid, numbrid ja tähed.",
                showColors = true,
                holdMs = 3400,
            ),
            IntroScene(
                line = "Kogu punkte, ehita majake ja osta mulle riideid!",
                showHouse = true,
                showDoors = true,
                holdMs = 3200,
            ),
            IntroScene(
                line = "Valmis? Alustame värvidest!",
                showColors = true,
                holdMs = 2600,
            ),
        )
    }

    // Keyed on Unit, so the log entry and the callback hookup happen once, when the screen enters
    // composition.
    DisposableEffect(Unit) {
        AppLog.screen("toomas_intro", "profile=$profileId name=$safeName")
        speech.onSpeakingChanged = { speaking = it }
        onDispose {
            speech.onSpeakingChanged = null
            // The callback is cleared before shutdown, so the helper can no longer write speaking
            // into the state of a screen that has gone.
            speech.shutdown()
        }
    }

    // Runs only once, whether the intro played through or was skipped.
    fun complete(skip: Boolean) {
        // A double tap on skip, or a skip that lands just as the timer ends, reaches this guard
        // and returns. This keeps markToomasIntroSeen, the log event and onDone to at most one
        // call each.
        if (finished) return
        finished = true
        progress.markToomasIntroSeen()
        AppLog.event(if (skip) "intro_skip" else "intro_done", "profile=$profileId")
        // Cuts off any line that is still being spoken when the screen is left early.
        speech.stop()
        onDone()
    }

    // Plays the scenes one after another, then finishes the intro.
    LaunchedEffect(Unit) {
        for (index in scenes.indices) {
            // Checked before each scene, so a skip made during a delay stops the loop at its next
            // step. After a skip in the last scene the loop ends normally, and the guard in
            // complete makes the final call do nothing.
            if (finished) return@LaunchedEffect
            sceneIndex = index
            val scene = scenes[index]
            speech.speakAsToomas(scene.spoken)
            // The hold starts when speakAsToomas returns, so a scene lasts holdMs plus however
            // long that call takes.
            delay(scene.holdMs)
        }
        delay(350)
        complete(skip = false)
    }

    // coerceIn keeps the lookup inside the list. With five scenes the index stays between 0 and 4.
    val scene = scenes[sceneIndex.coerceIn(0, scenes.lastIndex)]
    val idle = rememberInfiniteTransition(label = "introBob")
    // bob runs from 0 to 1 and back, 1400 ms each way. sin(bob * PI) is 0 at both ends and 1 at
    // bob = 0.5, so the padding below the dog rises to 6 dp and falls again in each direction,
    // giving two hops every 2800 ms.
    val bob by idle.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bob",
    )
    // Grows the dog to 1.06 while it speaks and eases back to 1 over 280 ms.
    val dogScale by animateFloatAsState(
        targetValue = if (speaking) 1.06f else 1f,
        animationSpec = tween(280, easing = FastOutSlowInEasing),
        label = "dogScale",
    )

    LearningPlaygroundBackground {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "Jäta vahele",
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.75f))
                            .clickable { complete(skip = true) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = LearningColors.inkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // With the 0.2 spacer at the bottom, this splits the leftover height about 43% to
                // 57%, which places the content a little above the middle.
                Spacer(modifier = Modifier.weight(0.15f))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (scene.showHouse) {
                        // Drawn before the dog, so the dog overlaps the house. The doors scene
                        // shows the house at its fourth stage, the other house scenes at the first.
                        GrowingHouse(
                            stones = if (scene.showDoors) 4 else 1,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 8.dp)
                                .alpha(0.95f)
                                .fillMaxWidth(0.45f),
                            height = 120.dp,
                        )
                    }
                    // Scale is applied before the bob padding. The bottom padding lifts the dog
                    // without moving the house behind it.
                    AnimatedToomasDog(
                        isSpeaking = speaking,
                        modifier = Modifier
                            .scale(dogScale)
                            .padding(bottom = (sin(bob * PI.toFloat()) * 6f).dp),
                        size = 168.dp,
                    )
                }

                if (scene.showColors) {
                    Spacer(modifier = Modifier.height(8.dp))
                    IntroColorDots()
                }

                if (scene.showDoors) {
                    Spacer(modifier = Modifier.height(10.dp))
                    IntroMiniDoors()
                }

                Spacer(modifier = Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = LearningColors.bubble,
                    shadowElevation = 4.dp,
                ) {
                    // Keyed on the line text. A new line fades in over 280 ms while sliding up
                    // from a quarter of its height below, and the old line fades out over 180 ms.
                    AnimatedContent(
                        targetState = scene.line,
                        transitionSpec = {
                            fadeIn(tween(280)) + slideInVertically { it / 4 } togetherWith
                                fadeOut(tween(180))
                        },
                        label = "introLine",
                    ) { line ->
                        Text(
                            text = line,
                            modifier = Modifier.padding(
                                horizontal = if (isWideScreen()) 32.dp else 20.dp,
                                vertical = 18.dp,
                            ),
                            color = LearningColors.ink,
                            fontSize = if (isWideScreen()) 20.sp else 17.sp,
                            lineHeight = if (isWideScreen()) 28.sp else 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                // sceneIndex is passed as current, so the dots fill up as the scenes advance.
                IntroProgressDots(total = scenes.size, current = sceneIndex)
                Spacer(modifier = Modifier.weight(0.2f))
            }
        }
    }
}

/**
 * Five coloured dots, each pulsing between 0.85 and 1.1 scale on its own infinite transition.
 */
@Composable
private fun IntroColorDots() {
    val colors = listOf(
        Color(0xFFE53935),
        Color(0xFF1E88E5),
        Color(0xFFFFEB3B),
        Color(0xFF43A047),
        Color(0xFF8E24AA),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        colors.forEachIndexed { index, color ->
            val dotPulse = rememberInfiniteTransition(label = "dot$index")
            val pulse by dotPulse.animateFloat(
                initialValue = 0.85f,
                targetValue = 1.1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(700 + index * 80, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "p$index",
            )
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .scale(pulse)
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

/**
 * Three fixed coloured tiles with labels. They have no state and no click handling.
 */
@Composable
private fun IntroMiniDoors() {
    val items = listOf(
        Color(0xFFFFB74D) to "Värvid",
        Color(0xFF64B5F6) to "Kujundid",
        Color(0xFFB388FF) to "Numbrid",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { (color, label) ->
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = color,
                shadowElevation = 3.dp,
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws one 8 dp circle per scene. The circle fills its box because the radius is half its smaller
 * side.
 */
@Composable
private fun IntroProgressDots(total: Int, current: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(total) { index ->
            Canvas(modifier = Modifier.size(8.dp)) {
                drawCircle(
                    color = if (index <= current) LearningColors.gold else Color(0xFFB0BEC5),
                    radius = size.minDimension / 2f,
                    center = Offset(size.width / 2f, size.height / 2f),
                )
            }
        }
    }
}
