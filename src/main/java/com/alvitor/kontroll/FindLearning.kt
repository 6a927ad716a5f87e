/*
 * The colours and shapes learning screens and the board their find game is played on.
 * FindLearningScreen shows one of three things: the shapes door while it is locked, the lesson
 * picker while no lesson is selected, or the game for the selected lesson. For the game it builds
 * the lesson's options from the topic's content, one right and a few wrong. FindGameBoard owns one
 * play's state, speaks the question and hands each tap to its pick handler. After a win it offers
 * to go on or play again. Progress and points live in LearningProgressManager.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The back icons of the find screens, kept in ComposableSingletonsFindLearningScreen.kt. */
private val backIcons = ComposableSingletonsFindLearningScreen

/**
 * Colours or shapes ([topic] "colors" or "shapes"): the shapes door while it is shut, the picker
 * with its locked and done lessons, then the find game.
 * [initialId] opens that lesson at once and leaves by [onBack]; [review] marks it a review.
 * [onStageComplete] follows the win that leaves the next door's offer pending.
 */
@Composable
fun FindLearningScreen(
    profileId: String,
    topic: String,
    onBack: () -> Unit,
    initialId: String? = null,
    review: Boolean = false,
    onStageComplete: () -> Unit = onBack,
) {
    val context = LocalContext.current
    // Remembered per profile, so another child gets a new progress manager; the door, picker and
    // game all read the same one.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val shapes = topic == "shapes"
    // Colours are always open, while shapes open only once progress unlocks them. The value is
    // read once and afterwards changes only through the door's callback.
    var open by remember { mutableStateOf(!shapes || progress.isShapesSectionUnlocked()) }
    if (!open) {
        // The door's callback re-reads the unlock, so the door stays shut until progress has
        // really unlocked shapes.
        NextDoorScreen(profileId, onBack, progress.shapesLockHint()) { open = progress.isShapesSectionUnlocked() }
        return
    }
    // rememberSaveable keeps the chosen lesson across a configuration change; it starts at
    // initialId, where null means the picker.
    var selected by rememberSaveable { mutableStateOf(initialId) }
    val id = selected
    if (id == null) {
        FindPicker(progress, shapes, onBack) { selected = it }
        return
    }
    // All lesson ids of the topic, in content order: the pool for wrong options and the order in
    // which the next lesson is sought.
    val ids = if (shapes) ShapeLearningContent.all().map { it.id } else ColorLearningContent.all().map { it.id }
    fun nameOf(lessonId: String) =
        if (shapes) ShapeLearningContent.get(lessonId).nameEt else ColorLearningContent.get(lessonId).nameEt
    // The key that progress uses for distractorCountFor and recordSkillFail.
    val skillId = if (shapes) LearningProgressManager.skillShape(id) else LearningProgressManager.skillColor(id)
    // key(id) starts the next lesson with fresh game state.
    key(id) {
        // round is handed to the board, and each change to it rebuilds the options below.
        val round = remember { mutableIntStateOf(0) }
        // Box 0 gets one wrong option, higher boxes up to three.
        val options = remember(round.intValue) {
            // The target is removed from the pool first, so it is never also a wrong option;
            // asking take for more than the pool holds just gives the whole pool. E.g. 8 lessons
            // with 3 wrong options gives 4 options, shuffled again so the right one can land
            // anywhere.
            val wrong = (ids - id).shuffled().take(progress.distractorCountFor(skillId))
            (wrong + id).shuffled().map { optionId ->
                val optionName = nameOf(optionId)
                // Only the option whose id is the lesson's id is marked correct.
                FindOption(optionId, optionId == id) {
                    // The name becomes the option's spoken description, because the option itself
                    // shows only a glyph or a colour.
                    val look = Modifier.fillMaxSize().semantics { contentDescription = optionName }
                    if (shapes) ShapeGlyph(optionId, Color(0xFF7C4DFF), look)
                    else Box(look.background(ColorLearningContent.get(optionId).color, CircleShape))
                }
            }
        }
        // onMarkComplete ignores the first-try flag that the board passes; both topics only mark
        // the lesson done.
        FindGameBoard(
            progress, profileId, skillId,
            title = if (shapes) ShapeLearningContent.get(id).ask else ColorLearningContent.get(id).ask,
            praiseName = nameOf(id), wasReview = review, round = round, options = options,
            onMarkComplete = { p, _ -> if (shapes) p.markShapeCompleted(id) else p.markColorCompleted(id) },
            backIcon = backIcons.gameBackIcon,
            onBack = { if (initialId != null) onBack() else selected = null },
            onNext = {
                val door = if (shapes) "numbers" else "shapes"
                when {
                    // A lesson opened directly always ends by going back to the caller.
                    initialId != null -> onBack()
                    // If progress now offers the next door (shapes after colours, numbers after
                    // shapes), the stage is complete and onStageComplete runs.
                    progress.getPendingUnlockOffer() == door -> onStageComplete()
                    // The next open lesson not yet done, else the picker.
                    else -> selected = ids.firstOrNull {
                        !(if (shapes) progress.isShapeCompleted(it) else progress.isColorCompleted(it)) &&
                            (if (shapes) progress.isShapeUnlocked(it) else progress.isColorUnlocked(it))
                    }
                }
            },
        )
    }
}

/** The lessons of a topic in a grid; locked ones can't be opened, done ones carry a check. */
@Composable
private fun FindPicker(progress: LearningProgressManager, shapes: Boolean, onBack: () -> Unit, onSelect: (String) -> Unit) {
    // Three columns on a wide screen and two otherwise; the colour cells also get the column
    // count.
    val columns = if (isWideScreen()) 3 else 2
    LearningPlaygroundBackground {
        Column(Modifier.fillMaxSize().learningChromeInsets()) {
            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each topic has its own back icon from the shared object.
                IconButton(onClick = onBack, content = if (shapes) backIcons.shapesBackIcon else backIcons.colorsBackIcon)
                Text(
                    if (shapes) "Õpime kujundeid" else "Õpime värve",
                    fontSize = 22.sp, fontWeight = FontWeight.Bold, color = LearningColors.ink,
                    modifier = Modifier.weight(1f),
                )
                PointsBadge(progress.getPoints())
            }
            // weight(1f) gives the grid the height under the header, so the header stays in place
            // while the grid scrolls.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (shapes) {
                    val lessons = ShapeLearningContent.all()
                    // Shape cells hand back the chosen lesson, and its id goes to onSelect.
                    val cell = ShapeItemContent(lessons, progress) { onSelect(it.id) }
                    items(lessons.size) { cell(this, it) }
                } else {
                    val lessons = ColorLearningContent.all()
                    val cell = ColorPickerGridItem(lessons, progress, columns, onSelect)
                    // Colour cells take onSelect directly, and their items are keyed by lesson id.
                    items(lessons.size, key = ColorPickerItemKey({ it.id }, lessons)) { cell(this, it) }
                }
            }
        }
    }
}

/**
 * The find game's board, shared by colours, shapes and maths: Toomas asks [title] (says
 * [spoken]), [extra] shows under it, and the options wait for a tap (FindGameOptionPick); after the
 * right one comes the praise, with "Edasi" to [onNext] and "Veel kord" to play the next [round] of
 * the same lesson. [onMarkComplete] gets whether the first tap was right.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FindGameBoard(
    progress: LearningProgressManager,
    profileId: String,
    skillId: String,
    title: String,
    praiseName: String,
    wasReview: Boolean,
    round: MutableIntState,
    options: List<FindOption>,
    onMarkComplete: (LearningProgressManager, Boolean) -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    spoken: String = title,
    extra: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    // One speech helper per board, kept across recompositions.
    val speech = remember { ToomasSpeechHelper(context) }
    var speaking by remember { mutableStateOf(false) }
    // These are MutableState objects rather than delegated vars because the pick handler receives
    // the holders themselves and writes them.
    val won = remember { mutableStateOf(false) }
    val removedIds = remember { mutableStateOf(setOf<String>()) }
    val hadMistake = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    // Points the helper's speaking callback at the dog animation. The block's last value,
    // SpeechDisposableEffect(speech), is the dispose result that DisposableEffect requires, and it
    // runs when the board leaves composition.
    DisposableEffect(speech) {
        speech.onSpeakingChanged = { speaking = it }
        SpeechDisposableEffect(speech)
    }
    // Keyed on spoken and won, so the question is said when the board opens, when the question
    // changes, and again after a restart sets won back to false. At the win it re-runs but stays
    // silent.
    LaunchedEffect(spoken, won.value) { if (!won.value) speech.speakAsToomas(spoken) }
    // Resets one play but leaves feedback and round alone; each button sets the feedback it wants.
    val restart = {
        won.value = false
        removedIds.value = emptySet()
        hadMistake.value = false
    }
    // Rebuilt when the options list changes, so the handler never acts on an old set.
    val onPick = remember(options) {
        FindGameOptionPick(
            progress, skillId, context, profileId, speech, { p -> onMarkComplete(p, !hadMistake.value) },
            wasReview, praiseName, won, removedIds, hadMistake, feedback, round,
        )
    }
    LearningLessonBackground {
        Column(
            Modifier.fillMaxSize().learningChromeInsets().verticalScroll(rememberScrollState()).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = backIcon)
                Spacer(Modifier.weight(1f))
                PointsBadge(progress.getPoints())
            }
            // The dog looks happy once won is set.
            AnimatedToomasDog(isSpeaking = speaking, size = 110.dp, happy = won.value)
            Text(title, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = LearningColors.ink, textAlign = TextAlign.Center)
            extra()
            if (feedback.value.isNotEmpty()) {
                Text(feedback.value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = LearningColors.inkSoft, textAlign = TextAlign.Center)
            }
            if (!won.value) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Wrong picks are filtered out, so the row shrinks with each mistake until
                    // only the right option is left.
                    options.filter { it.id !in removedIds.value }.forEach { option ->
                        Surface(onClick = { onPick(option) }, shape = RoundedCornerShape(24.dp), color = LearningColors.panel, shadowElevation = 4.dp) {
                            // A 112 dp box with 14 dp padding leaves an 84 dp square for the
                            // option's glyph.
                            Box(Modifier.size(112.dp).padding(14.dp), contentAlignment = Alignment.Center, content = option.content)
                        }
                    }
                }
            } else {
                // restart runs before onNext, so a board that stays composed shows a fresh play;
                // the feedback is cleared so no praise carries over.
                Button(
                    onClick = {
                        restart()
                        feedback.value = ""
                        onNext()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LearningColors.accentPurple),
                ) { Text("Edasi ▶", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                // won going false brings the options back, and the LaunchedEffect asks the
                // question again; the restart phrase replaces the praise, and round is not touched
                // here.
                Button(
                    onClick = {
                        restart()
                        feedback.value = ProcessPraise.onRestart()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LearningColors.accentTeal),
                ) { Text("Veel kord", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
