/*
 * Builds the letter-tracing flow: a gate on the letters section, a picker grid and a tracing
 * lesson for one chosen letter. LetterLearningApp asks LearningProgressManager whether the section
 * is open; if not, it logs an event and leaves through onBack. Otherwise a saveable chosen letter
 * decides what shows: null shows LetterPickerScreen, and a letter shows TraceLessonScreen, whose
 * callbacks set chosen again to go back, move on through nextLetter, or record completion. Each
 * screen builds its own LearningProgressManager for the profile, and unlock and completion state
 * is read from it during composition.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LetterLearningApp(
    profileId: String,
    onBack: () -> Unit,
    initialLetter: Char? = null,
) {
    val context = LocalContext.current
    // Keyed on profileId, so the manager survives recomposition but is built again when the
    // profile changes.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }

    // When the section is locked, the early return keeps the picker and lesson from composing.
    // LaunchedEffect(Unit) runs once while this branch stays in composition, so the log entry and
    // onBack fire a single time.
    if (!progress.isLettersSectionUnlocked()) {
        LaunchedEffect(Unit) {
            AppLog.event("gate_letters_blocked", progress.lettersLockHint())
            onBack()
        }
        return
    }

    // Kept as an uppercase String through rememberSaveable, so the choice survives configuration
    // changes. For example, initialLetter 'b' starts as "B", and null starts on the picker.
    var chosen by rememberSaveable {
        mutableStateOf(initialLetter?.uppercaseChar()?.toString())
    }

    // Turns the stored string back into a Char; an empty string also yields null and shows the
    // picker.
    val letter = chosen?.firstOrNull()
    if (letter == null) {
        LetterPickerScreen(
            profileId = profileId,
            onBack = onBack,
            onSelect = { chosen = it.toString() },
        )
        return
    }

    // key(letter) drops the lesson's remembered state whenever the letter changes, so moving to
    // the next letter starts a fresh trace instead of reusing the previous drawing.
    key(letter) {
        val phoneme = LetterDrawingTemplates.phoneme(letter)
        val template = LetterDrawingTemplates.getTemplate(letter)

        TraceLessonScreen(
            template = template,
            title = "Täht $letter · $phoneme",
            completionTitle = "Harjutasid tubli!",
            completionBody = "Joonistasid tähe $letter — häälik $phoneme!",
            profileId = profileId,
            onComplete = { it.markLetterCompleted(letter) },
            onBack = { chosen = null },
            onNext = {
                chosen = nextLetter(progress, letter)?.toString()
            },
        )
    }
}

// Next unlocked, not yet completed letter after the current one (wrapping around);
// otherwise any other unlocked letter.
private fun nextLetter(progress: LearningProgressManager, current: Char): Char? {
    val letters = LetterDrawingTemplates.allLetters()
    // indexOf gives -1 for a letter not in the list; coercing it to 0 makes the rotation start
    // after the first letter instead of failing.
    val idx = letters.indexOf(current.uppercaseChar()).coerceAtLeast(0)
    // Rotates the list so it starts just after the current letter and ends with it. For letters
    // A,B,C,D and current B, idx is 1 and ordered is C,D,A,B.
    val ordered = letters.drop(idx + 1) + letters.take(idx + 1)
    // The first search can still return the current letter (last in order) if it is not completed.
    // The fallback skips it and takes any other unlocked letter, returning null when no other
    // letter is unlocked.
    return ordered.firstOrNull { progress.isLetterUnlocked(it) && !progress.isLetterCompleted(it) }
        ?: ordered.firstOrNull { progress.isLetterUnlocked(it) && it != current.uppercaseChar() }
}

@Composable
fun LetterPickerScreen(
    profileId: String,
    onBack: () -> Unit,
    onSelect: (Char) -> Unit,
) {
    val context = LocalContext.current
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Landscape gives 5 columns and portrait gives 3, so the square cards stay a usable size in
    // either orientation.
    val columns = if (isLandscape) 5 else 3
    LearningPlaygroundBackground {
        Column(modifier = Modifier.fillMaxSize().learningChromeInsets()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tagasi")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Õpime tähti",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = LearningColors.ink,
                    )
                    Text(
                        "Eesti tähed — samm-sammult koos Toomasega",
                        style = MaterialTheme.typography.bodySmall,
                        color = LearningColors.inkSoft,
                    )
                }
                // Points are read once per composition of this screen, not observed.
                PointsBadge(progress.getPoints())
            }

            ToomasMascot(
                message = "Alusta tähega A! Häälik on a a a — mitte number!",
                showSpeechBubble = false,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                true,
            )
            Spacer(Modifier.height(8.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each cell reads unlock and completion for its own letter, so the grid shows the
                // progress stored when it is composed.
                val letters = LetterDrawingTemplates.allLetters()
                items(letters) { letter ->
                    val unlocked = progress.isLetterUnlocked(letter)
                    val completed = progress.isLetterCompleted(letter)
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = when {
                                // Order matters: locked wins over completed, and completed wins
                                // over the 'A' highlight, so a completed A gets the green card.
                                !unlocked -> Color(0xCCCFD8DC)
                                completed -> Color(0xFFC8E6C9)
                                letter == 'A' -> Color(0xFF00897B)
                                else -> Color(0xF2FFFFFF)
                            },
                        ),
                        shape = RoundedCornerShape(20.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clickable(enabled = unlocked) { onSelect(letter) },
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                letter.toString(),
                                fontSize = 44.sp,
                                fontWeight = FontWeight.Bold,
                                color = when {
                                    !unlocked -> Color(0xFF607D8B)
                                    // The white text is tied to A's teal card. Once A is completed
                                    // its card turns green, so this branch yields to the green
                                    // text below.
                                    letter == 'A' && !completed -> Color.White
                                    completed -> Color(0xFF2E7D32)
                                    else -> Color(0xFF00897B)
                                },
                            )
                            // The lock icon in the top-right and the check icon in the
                            // bottom-right come from separate states. A card that is both locked
                            // and completed would show both icons.
                            if (!unlocked) {
                                Icon(
                                    Icons.Default.Lock,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(8.dp)
                                        .size(20.dp),
                                    tint = Color(0xFF607D8B),
                                )
                            }
                            if (completed) {
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(6.dp)
                                        .size(22.dp),
                                    tint = Color(0xFF4CAF50),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
