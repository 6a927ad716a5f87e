/*
 * Gates the numbers section, runs a one-time counting intro, then switches between a digit picker
 * and a tracing lesson for the chosen digit. NumberDrawingApp keeps two saveable values,
 * selectedDigit and countDone, which pick one of three screens. The picker sets selectedDigit, the
 * lesson's back action clears it, and the lesson's next action either ends the stage or moves on
 * through nextNumberDigit. Each screen reads a LearningProgressManager built for the profileId,
 * and the picker lays out the house and a digit grid differently in landscape and portrait.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry point for the numbers section. When no onStageComplete is given it defaults to onBack, so
 * finishing the stage just leaves the screen.
 */
@Composable
fun NumberDrawingApp(
    profileId: String,
    onBack: () -> Unit,
    initialDigit: Int? = null,
    onStageComplete: () -> Unit = onBack
) {
    val context = LocalContext.current
    // Keyed on profileId, so switching profiles builds a new manager instead of reading the
    // previous profile's progress.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    if (!progress.isNumbersSectionUnlocked()) {
        // The log call and onBack run inside LaunchedEffect(Unit), so they fire once after
        // composition rather than on every recomposition; the return below draws nothing in the
        // meantime.
        LaunchedEffect(Unit) {
            AppLog.event("gate_numbers_blocked", progress.numbersLockHint())
            onBack()
        }
        return
    }
    // rememberSaveable keeps the chosen digit across configuration changes; initialDigit only
    // seeds the first composition.
    var selectedDigit by rememberSaveable { mutableStateOf<Int?>(initialDigit) }
    // The counting intro is skipped when progress says it was already done or when the caller
    // opens a specific digit directly.
    var countDone by rememberSaveable { mutableStateOf(progress.hasDoneCountIntro() || initialDigit != null) }

    if (!countDone) {
        CountCompareScreen(
            profileId = profileId,
            mode = CountCompareMode.COUNT,
            onBack = onBack,
            onFinished = { countDone = true }
        )
        return
    }

    // Copied into a local val because a delegated var cannot be smart-cast from Int? to Int.
    val digit = selectedDigit
    if (digit == null) {
        NumberPickerScreen(
            profileId = profileId,
            onBack = onBack,
            onSelect = { selectedDigit = it }
        )
    } else {
        val name = NumberDrawingTemplates.estonianName(digit)
        // key(digit) throws away the lesson's remembered state whenever the digit changes, so
        // moving to the next digit starts a fresh trace instead of keeping the previous drawing.
        key(digit) {
            TraceLessonScreen(
                template = NumberDrawingTemplates.getTemplate(digit),
                title = "${name.replaceFirstChar { it.uppercase() }} ($digit)",
                completionTitle = "Harjutasid tubli!",
                completionBody = "Proovisid ja joonistasid numbri ${name}! Majale tuli kivi!",
                profileId = profileId,
                onComplete = { p ->
                    p.markNumberCompleted(digit)
                },
                onBack = { selectedDigit = null },
                onNext = {
                    if (progress.allNumbersDrawn() && !progress.isLettersPurchased()) {
                        progress.notifyStageComplete("numbers")
                        onStageComplete()
                    } else {
                        selectedDigit = nextNumberDigit(progress, digit)
                    }
                }
            )
        }
    }
}

// Walks the learning order after the current digit (wrapping around): first an unlocked, not yet
// completed digit, otherwise any other unlocked digit.
private fun nextNumberDigit(progress: LearningProgressManager, current: Int): Int? {
    // Example: current = 9 gives idx 8, and offsets 1..10 visit 0, 1, 2, …, 8 and finally 9
    // itself.
    val order = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)
    // A digit missing from the list gives indexOf -1, which is clamped to 0, so the walk starts
    // after 1 and checks 1 last.
    val idx = order.indexOf(current).coerceAtLeast(0)
    // Offsets run up to the list size, so the last step lands back on current. This loop can
    // therefore return current itself if it is unlocked and not completed.
    for (offset in 1..order.size) {
        val digit = order[(idx + offset) % order.size]
        if (progress.isNumberUnlocked(digit) && !progress.isNumberCompleted(digit)) return digit
    }
    for (offset in 1..order.size) {
        val digit = order[(idx + offset) % order.size]
        // The fallback excludes current, so a user with only one unlocked digit gets null.
        if (progress.isNumberUnlocked(digit) && digit != current) return digit
    }
    return null
}

/**
 * Picker screen: a header row with back button, title and points, followed by a layout chosen by
 * orientation. Tapping a cell passes the digit to onSelect.
 */
@Composable
fun NumberPickerScreen(profileId: String, onBack: () -> Unit, onSelect: (Int) -> Unit) {
    val context = LocalContext.current
    // This is a separate manager instance from the one in NumberDrawingApp; points, stones and
    // night mode are read from it during composition.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    // Read from LocalConfiguration, so a rotation recomposes into the other layout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    LearningPlaygroundBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .learningChromeInsets(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Surface(
                    onClick = onBack,
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    shadowElevation = 2.dp
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Tagasi",
                        tint = LearningColors.ink,
                        modifier = Modifier.padding(10.dp).size(22.dp)
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Õpime numbreid",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = LearningColors.ink
                    )
                    // The subtitle appears only in portrait, so the landscape header keeps just
                    // the title line.
                    if (!isLandscape) {
                        Text(
                            "Iga number = kivi majale",
                            style = MaterialTheme.typography.bodySmall,
                            color = LearningColors.inkSoft
                        )
                    }
                }
                PointsBadge(progress.getPoints())
            }

            // Landscape puts the house in a fixed 200dp column beside a 5-column grid. Portrait
            // stacks the mascot, a 110dp house and a 3-column grid; with ten digits that is 2 rows
            // versus 4 rows, the last holding one cell.
            if (isLandscape) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .width(200.dp)
                            .fillMaxHeight()
                            .padding(bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Shows the current stone count out of 10.
                        Text(
                            "Majake · ${progress.houseStones()}/10 kivi",
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = LearningColors.inkSoft
                        )
                        Spacer(Modifier.height(4.dp))
                        GrowingHouse(
                            stones = progress.houseStones(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            night = progress.isNightMode(),
                            fillParent = true
                        )
                    }
                    // Takes the remaining width through weight(1f) next to the fixed house column.
                    NumberDigitGrid(
                        progress = progress,
                        columns = 5,
                        compact = true,
                        onSelect = onSelect,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            } else {
                ToomasMascot(
                    message = "Alusta ühega! Iga number paneb majale kivi!",
                    showSpeechBubble = false,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    compact = true
                )
                GrowingHouse(
                    stones = progress.houseStones(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    night = progress.isNightMode(),
                    height = 110.dp
                )
                Spacer(Modifier.height(6.dp))
                // weight(1f) lets the grid fill whatever height is left under the mascot and
                // house, and it scrolls if the cells do not fit.
                NumberDigitGrid(
                    progress = progress,
                    columns = 3,
                    compact = false,
                    onSelect = onSelect,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
            }
        }
    }
}

/**
 * Lays the digits out in a fixed number of columns, in the order given by
 * NumberDrawingTemplates.learnOrder(). Each cell gets the whole order list plus its index.
 */
@Composable
private fun NumberDigitGrid(
    progress: LearningProgressManager,
    columns: Int,
    compact: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The extra bottom padding keeps the last row clear of the screen edge when scrolled to the
    // end.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val order = NumberDrawingTemplates.learnOrder()
        // One grid item per entry in the order list, so the cell count follows learnOrder rather
        // than a fixed ten.
        items(order.size) { index ->
            NumberDigitGridItem(
                items = order,
                progress = progress,
                compact = compact,
                onSelect = onSelect
            ).run { invoke(index) }
        }
    }
}
