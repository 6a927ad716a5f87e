package com.alvitor.kontroll

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The review mix: opens the item [LearningProgressManager.nextPracticeItem] chooses, as a review
 * when the child has passed it before. Numbers and letters are kid screens of their own: [open]
 * gets their key. With nothing to practise Toomas says what comes next.
 */
@Composable
fun PracticeMixScreen(profileId: String, onBack: () -> Unit, open: (String) -> Unit) {
    val context = LocalContext.current
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val item = remember(profileId) { progress.nextPracticeItem() }
    val review = item != null && progress.skillBox(item.skillId) > 0
    when (item?.kind) {
        PracticeKind.Color -> FindLearningScreen(profileId, "colors", onBack, item.id, review)
        PracticeKind.Shape -> FindLearningScreen(profileId, "shapes", onBack, item.id, review)
        PracticeKind.Number -> LaunchedEffect(item) { open("Numbers") }
        PracticeKind.Letter -> LaunchedEffect(item) { open("Letters") }
        null -> NextDoorScreen(profileId, onBack) { open(it.replaceFirstChar(Char::uppercaseChar)) }
    }
}
