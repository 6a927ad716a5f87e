/*
 * Shows a parent-facing summary card for one child profile's learning day. It reads points, house
 * stones, bonus stars, stickers and night mode from LearningProgressManager, and today's entries
 * from DailyLearningStore. These are laid out inside AdminSectionCard as a row of stat chips, a
 * capped list of entries, a sticker list and the growing house. The manager, the entry list and
 * the stickers are cached with remember keyed on profileId, so changing profile rebuilds them
 * while ordinary recompositions reuse them. kindTint and stickerLabel turn entry kinds and sticker
 * ids into a dot colour and a readable label.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * «Täna» vanema vaates: õpperuumi tänased kirjed ([DailyLearningStore]),
 * punktid, kivid, kleepsud, boonustähed ja seiklusmaja.
 */
@Composable
fun AdminLearningTodayCard(
  profileId: String,
  childName: String,
  sidePad: Dp = 16.dp,
) {
  val ctx = LocalContext.current
  // Keyed on profileId, so each profile gets its own manager and recompositions for the same
  // profile reuse it.
  val progress = remember(profileId) {
    LearningProgressManager(ctx, profileId)
  }
  // Read once per profileId; while the same profile stays composed, entries added later do not
  // show until the key changes or the card leaves composition.
  val items = remember(profileId) {
    DailyLearningStore(ctx, profileId).todayEntries()
  }
  val stickers = remember(profileId) { progress.getStickers() }
  // Unlike stickers, these three values are not remembered, so they are read again on every
  // recomposition.
  val stones = progress.houseStones()
  val stars = progress.getBonusStars()
  val pts = progress.getPoints()
  // Created once per composition with the default locale at that moment, and shared by every entry
  // row.
  val timeFmt = remember {
    SimpleDateFormat("HH:mm", Locale.getDefault())
  }

  // Runs once per profileId and logs the entry count seen at that time; onDispose is empty because
  // nothing is acquired.
  DisposableEffect(profileId) {
    AppLog.screen("admin_today", "profile=$profileId n=${items.size}")
    onDispose { }
  }

  AdminSectionCard(
    accent = Color(0xFF5C6BC0),
    sidePad = sidePad,
  ) {
    Text("Täna õppis", fontWeight = FontWeight.Bold, color = AdminColors.Muted, fontSize = 12.sp)
    Text(
      if (childName.isBlank()) "Õpperuumi kokkuvõte" else childName,
      fontWeight = FontWeight.ExtraBold,
      color = Color(0xFF1A237E),
      fontSize = 20.sp,
    )
    Spacer(Modifier.height(12.dp))

    // Kokkuvõtte näitajad
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      StatChip(
        label = "Punktid",
        value = pts.toString(),
        tint = Color(0xFFFFF8E1),
        modifier = Modifier.weight(1f),
      )
      // The stone count is always shown out of 10, e.g. 4 stones gives "4/10"; no clamping happens
      // here.
      StatChip(
        label = "Kivid",
        value = "$stones/10",
        tint = Color(0xFFE8F5E9),
        modifier = Modifier.weight(1f),
      )
      StatChip(
        label = "Kleepsud",
        value = stickers.size.toString(),
        tint = Color(0xFFE3F2FD),
        modifier = Modifier.weight(1f),
      )
      StatChip(
        label = "Boonus",
        value = "$stars★",
        tint = Color(0xFFF3E5F5),
        modifier = Modifier.weight(1f),
      )
    }

    Spacer(Modifier.height(16.dp))
    Text("Täna", fontWeight = FontWeight.Bold, color = Color(0xFF37474F), fontSize = 16.sp)
    Spacer(Modifier.height(8.dp))

    // With no entries, a hint replaces the list, and the overflow note below cannot appear.
    if (items.isEmpty()) {
      Text(
        "Täna pole veel õppehetki. Kui laps avab õpperuumi, ilmuvad siia lühikesed kirjed.",
        color = Color(0xFF78909C),
        fontSize = 14.sp,
      )
    } else {
      // Uuemad kirjed ülal, kuni 12 tükki.
      for (entry in items.asReversed().take(12)) {
        Row(
          modifier =
            Modifier
              .fillMaxWidth()
              .padding(vertical = 4.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Color(0xFFF7F9FC))
              .padding(horizontal = 12.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(
            Modifier
              .size(10.dp)
              .clip(CircleShape)
              .background(kindTint(entry.kind)),
          )
          Spacer(Modifier.width(10.dp))
          Column(Modifier.weight(1f)) {
            Text(
              entry.parentLine(),
              color = Color(0xFF37474F),
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold,
            )
          }
          // timeMs is treated as epoch milliseconds and formatted as hours and minutes, e.g.
          // 14:05.
          Text(
            timeFmt.format(Date(entry.timeMs)),
            color = Color(0xFF90A4AE),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
          )
        }
      }
      // The hidden count is size minus the 12 rows shown, so this appears only from 13 entries
      // upward.
      if (items.size > 12) {
        Text(
          "… ja veel ${items.size - 12} kirjet täna",
          modifier = Modifier.padding(top = 4.dp),
          color = Color(0xFF90A4AE),
          fontSize = 12.sp,
        )
      }
    }

    Spacer(Modifier.height(16.dp))
    Text("Kleepsud", fontWeight = FontWeight.Bold, color = Color(0xFF37474F), fontSize = 16.sp)
    Spacer(Modifier.height(8.dp))
    if (stickers.isEmpty()) {
      Text(
        "Kleepsud tulevad, kui oskus on päriselt selge.",
        color = Color(0xFF90A4AE),
        fontSize = 14.sp,
      )
    } else {
      // Each sticker id gets its own row, and the medal is always drawn in its earned state.
      for (id in stickers) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier.padding(vertical = 3.dp),
        ) {
          GoldMedal(true)
          Spacer(Modifier.width(8.dp))
          Text(stickerLabel(id), color = Color(0xFF37474F), fontSize = 15.sp)
        }
      }
    }

    Spacer(Modifier.height(16.dp))
    Text("Seiklusmaja", fontWeight = FontWeight.Bold, color = Color(0xFF37474F), fontSize = 16.sp)
    Spacer(Modifier.height(8.dp))
    Box(
      modifier =
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(16.dp))
          .background(Color(0xFFE3F2FD))
          .padding(8.dp),
      contentAlignment = Alignment.Center,
    ) {
      // Night mode is read from the manager on each recomposition, not cached.
      GrowingHouse(
        stones = stones,
        night = progress.isNightMode(),
        height = 140.dp,
      )
    }
    Text(
      "Majake kasvab numbritega · $stones/10 kivi",
      modifier = Modifier.padding(top = 8.dp),
      color = Color(0xFF78909C),
      fontSize = 13.sp,
    )
  }
}

/**
 * Draws the value above its label; the caller passes weight(1f) in modifier so the four chips
 * share the row width equally.
 */
@Composable
private fun StatChip(
  label: String,
  value: String,
  tint: Color,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier =
      modifier
        .clip(RoundedCornerShape(14.dp))
        .background(tint)
        .padding(horizontal = 6.dp, vertical = 10.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      value,
      fontWeight = FontWeight.ExtraBold,
      color = Color(0xFF263238),
      fontSize = 16.sp,
    )
    Text(
      label,
      fontWeight = FontWeight.SemiBold,
      color = Color(0xFF607D8B),
      fontSize = 11.sp,
    )
  }
}

/**
 * Several kinds share a colour, and any kind not listed, including an empty one, falls back to
 * grey.
 */
private fun kindTint(kind: String): Color =
  when (kind) {
    "letter" -> Color(0xFF26A69A)
    "number" -> Color(0xFF7C4DFF)
    "math" -> Color(0xFFFF8A65)
    "color" -> Color(0xFFFFB74D)
    "shape" -> Color(0xFF64B5F6)
    "puzzle" -> Color(0xFF5C6BC0)
    "bonus" -> Color(0xFF5C6BC0)
    "maze" -> Color(0xFF5C6BC0)
    "count" -> Color(0xFFFF8A65)
    "rocket" -> Color(0xFF5C6BC0)
    "compare" -> Color(0xFFFF8A65)
    else -> Color(0xFF90A4AE)
  }

/**
 * Splits only at the first colon, so "letter:A" gives "Täht: A" and "shape:a:b" gives payload
 * "a:b". An id with no colon becomes its own kind, and if that kind is not listed, underscores
 * turn into spaces, e.g. "first_week" gives "first week". "math" ignores its payload.
 */
private fun stickerLabel(id: String): String {
  val parts = id.split(':', limit = 2)
  val kind = parts.firstOrNull() ?: ""
  val payload = parts.getOrNull(1) ?: id
  return when (kind) {
    "letter" -> "Täht: $payload"
    "number" -> "Number: $payload"
    "math" -> "Matemaatika"
    "color" -> "Värv: $payload"
    "shape" -> "Kujund: $payload"
    else -> id.replace('_', ' ')
  }
}
