/*
 * Plays a short scripted demo for a learning topic before that topic's own screen, and records
 * that the demo was shown. TopicDemoFirst decides once per profile and topic whether the demo is
 * due. When it is, it renders TopicDemoScreen, whose onDone flips that state so content() takes
 * over. TopicDemoScreen steps through the topic's lines on a timer, speaking each one and showing
 * it as text. The timer's end and the skip link both go through one guarded complete(), and the
 * speech helper's speaking callback drives the dog animation until the screen leaves composition.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/**
 * Short Toomas mini-demo for a topic; marks the demo as seen when it ends or is skipped.
 */
@Composable
fun TopicDemoScreen(
    profileId: String,
    topic: String,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on profileId only, so switching profile builds a new manager, while a topic change
    // alone keeps the same one.
    val learningProgress = remember(profileId) { LearningProgressManager(context, profileId) }
    val speech = remember { ToomasSpeechHelper(context) }
    // Placeholder text shown until the effect below replaces it with the first step.
    val line = remember { mutableStateOf("Tere! Mina olen Toomas.") }
    val speaking = remember { mutableStateOf(true) }
    val completed = remember { mutableStateOf(false) }

    fun complete() {
        // The skip click and the end of the timed loop can both land here. For example, a skip
        // during the final 400 ms delay would otherwise mark, log and call onDone twice.
        if (completed.value) return
        // Set before the side effects so that a re-entry triggered from inside onDone returns at
        // the guard.
        completed.value = true
        learningProgress.markTopicDemoSeen(topic)
        AppLog.learn(context, profileId, "demo", topic, "ok")
        onDone()
    }

    // Any topic not matched here gets the two-line fallback script.
    val steps = remember(topic) {
        when (topic) {
            "numbers" -> listOf(
                "Numbrid! Esmalt loeme õunu.",
                "Siis joonistame numbri.",
                "Iga number paneb majale kivi.",
                "Alustame!",
            )
            "colors" -> listOf(
                "Tere! Mina olen Toomas.",
                "Nüüd õpime värve.",
                "Mina ütlen värvi — sina leiad selle!",
                "Lähme mängima!",
            )
            "shapes" -> listOf(
                "Nüüd tulevad kujundid!",
                "Ring, ruut, kolmnurk…",
                "Leia õige kuju pildi pealt.",
                "Valmis? Läheme!",
            )
            "letters" -> listOf(
                "Tähed teevad häälikuid.",
                "A ütleb aaa — mitte aa.",
                "Kuula ja joonista.",
                "Lähme!",
            )
            else -> listOf(
                "Tere! Läheme õppima!",
                "Oled valmis?",
            )
        }
    }

    // Unit key runs this once per entry into composition, so the screen log uses the topic current
    // at that moment.
    DisposableEffect(Unit) {
        AppLog.screen("topic_demo_$topic", "profile=$profileId")
        speech.onSpeakingChanged = { speaking.value = it }
        onDispose {
            // Detaches the callback before shutdown so a late speaking change cannot write into
            // state after the screen is gone.
            speech.onSpeakingChanged = null
            speech.shutdown()
        }
    }

    // Each step waits a fixed 2200 ms whatever the speech length. A four-line script
    // auto-completes after 4 × 2200 + 400 = 9200 ms, the two-line fallback after 4800 ms.
    LaunchedEffect(Unit) {
        for (step in steps) {
            // Stops advancing lines once a skip has completed the demo, even if this coroutine is
            // still running.
            if (completed.value) return@LaunchedEffect
            line.value = step
            speech.speakLesson(step)
            delay(2200)
        }
        delay(400)
        complete()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFFFF3E0), Color(0xFFFFE0B2), Color(0xFFFFCC80))
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .learningChromeInsets()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            AnimatedToomasDog(
                isSpeaking = speaking.value,
                size = 160.dp,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = line.value,
                color = Color(0xFF5D4037),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(32.dp))
            Text(
                text = "Jäta vahele →",
                color = Color(0xFF8D6E63),
                fontSize = 16.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        AppLog.event("demo_skip", topic)
                        // Skipping marks the demo seen exactly like finishing it.
                        complete()
                    }
                    .padding(12.dp),
            )
        }
    }
}

/**
 * Shows [topic]'s demo the first time the child opens an unlocked section ([isOpen]), then
 * [content]; a locked section goes straight to [content], which turns the child back.
 */
@Composable
fun TopicDemoFirst(
    profileId: String,
    topic: String,
    isOpen: (LearningProgressManager) -> Boolean,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Computed once per profile and topic, so isOpen and hasSeenTopicDemo are read only then.
    // Later progress changes do not bring the demo back unless a key changes.
    val demo = remember(profileId, topic) {
        val progress = LearningProgressManager(context, profileId)
        mutableStateOf(isOpen(progress) && !progress.hasSeenTopicDemo(topic))
    }
    // Clearing the flag swaps in content(), which removes TopicDemoScreen and runs its onDispose
    // shutdown.
    if (demo.value) TopicDemoScreen(profileId, topic) { demo.value = false } else content()
}
