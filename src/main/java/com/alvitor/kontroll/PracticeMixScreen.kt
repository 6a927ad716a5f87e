/*
 * Chooses one practice item per profile and routes by its kind. Colours and shapes go to
 * FindLearningScreen with a review flag, numbers and letters to their apps at that item, and no
 * item to NextDoorScreen. The item is remembered by profileId, so recompositions keep the same
 * screen.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The review mix: opens the item [LearningProgressManager.nextPracticeItem] chooses, as a review
 * when the child has passed it before. With nothing to practise the next door's offer shows, and
 * [open] gets the key of the screen it leads to.
 */
@Composable
fun PracticeMixScreen(profileId: String, onBack: () -> Unit, open: (String) -> Unit) {
    val context = LocalContext.current
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val item = remember(profileId) { progress.nextPracticeItem() }
    // An item whose skill box is above 0 plays as a review; box 0 plays as new. Only the find
    // screens receive this flag.
    val review = item != null && progress.skillBox(item.skillId) > 0
    when (item?.kind) {
        PracticeKind.Color -> FindLearningScreen(profileId, "colors", onBack, item.id, review)
        PracticeKind.Shape -> FindLearningScreen(profileId, "shapes", onBack, item.id, review)
        // Number ids are parsed as integers, and letter ids give their first character.
        PracticeKind.Number -> NumberDrawingApp(profileId, onBack, initialDigit = item.id.toInt())
        PracticeKind.Letter -> LetterLearningApp(profileId, onBack, initialLetter = item.id[0])
        // The opened door's id is capitalised for open, e.g. "letters" becomes "Letters".
        null -> NextDoorScreen(profileId, onBack) { open(it.replaceFirstChar(Char::uppercaseChar)) }
    }
}
