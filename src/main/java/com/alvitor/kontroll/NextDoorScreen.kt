/*
 * Builds one door offer per profile from LearningProgressManager and shows it with the mascot, its
 * title, the points badge and one button. The button dispatches on the door id to a purchase
 * method. Any id other than the three bought doors is the free maths door, which only records that
 * its notice was seen. onOpened runs only when that step reports true. With no offer, only the
 * mascot's hint and the back button show.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The next door ([LearningProgressManager.nextDoorOffer]): its title, Toomas saying its blurb and
 * the price against the child's points, opened with one tap while the points suffice; the maths
 * door costs nothing and is its unlock notice. With no door to open Toomas says [hint].
 * [onOpened] gets the opened door's id ("shapes", "numbers", "letters", "math").
 */
@Composable
fun NextDoorScreen(profileId: String, onBack: () -> Unit, hint: String? = null, onOpened: (String) -> Unit) {
    val context = LocalContext.current
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    // Keyed on profileId alone, so the offer is not re-read after a tap; price, points and canBuy
    // stay as first composed.
    val offer = remember(profileId) { progress.nextDoorOffer() }
    LearningPlaygroundBackground {
        Column(
            Modifier.fillMaxSize().learningChromeInsets().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // The mascot's line falls back in order: the offer's blurb, then the caller's hint,
            // then progress.nextUnlockHint().
            ToomasMascot(offer?.blurb ?: hint ?: progress.nextUnlockHint())
            if (offer != null) {
                Text("🚪 ${offer.title}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = LearningColors.ink)
                PointsBadge(offer.points)
                // Shown only while points are short, i.e. needMore above zero.
                if (offer.needMore > 0) Text("Kogu veel ${offer.needMore} punkti!", fontSize = 18.sp, color = LearningColors.inkSoft)
                // A purchase that returns false leaves the screen as it is, without calling
                // onOpened.
                Button(
                    onClick = {
                        val opened = when (offer.doorId) {
                            "shapes" -> progress.buyShapes()
                            "numbers" -> progress.buyNumbers()
                            "letters" -> progress.buyLetters()
                            else -> true.also { progress.markMathUnlockSeen() }
                        }
                        if (opened) onOpened(offer.doorId)
                    },
                    enabled = offer.canBuy,
                    colors = ButtonDefaults.buttonColors(containerColor = LearningColors.accentTeal),
                ) {
                    // A cost of 20 reads "Ava uks · 20 ⭐"; a cost of zero shows the start label
                    // instead.
                    Text(if (offer.cost > 0) "Ava uks · ${offer.cost} ⭐" else "Alusta ▶", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Back stays available whether or not an offer exists.
            TextButton(onClick = onBack) { Text("Tagasi", fontSize = 18.sp, color = LearningColors.ink) }
        }
    }
}
