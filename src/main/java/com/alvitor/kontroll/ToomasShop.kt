/*
 * Builds the shop screen where a profile spends learning points on cosmetics for the Toomas dog,
 * plus a five-slot medal row. ToomasShopScreen reads points, ownership and the equipped set from a
 * LearningProgressManager and keeps a try-on item id in local state. It feeds the combined outfit
 * into ShopPreviewCard, and a two-column grid of ShopItemCard tiles sends taps back to
 * onItemClick. Each write through the manager is followed by bumping a refresh counter, which
 * recomposes the screen and re-reads points and the equipped set. The helper functions at the end
 * map each card's owned, equipped, try-on and affordable flags to its fill, border and label, with
 * equipped taking precedence.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MedalRow(
    count: Int,
    modifier: Modifier = Modifier
) {
    // Caps earned medals at five: a count of 7 lights all five, and zero or a negative count
    // lights none.
    val earnedCount = count.coerceAtMost(5)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Always draws five slots, so the row's width stays the same as medals are earned; slot
        // index i is earned when i < earnedCount, so a count of 3 fills indices 0 to 2.
        repeat(5) { index ->
            GoldMedal(
                earned = index < earnedCount,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

@Composable
fun ToomasShopScreen(
    profileId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keyed on profileId so that switching profiles builds a manager for the new profile instead
    // of reusing the old one.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    // Bumped after every write through progress; it is the only signal that tells Compose the
    // manager's data changed.
    var refresh by remember { mutableIntStateOf(0) }
    // Read on every recomposition rather than remembered, so the badge and the affordability
    // checks pick up the new balance once refresh changes.
    val points = progress.getPoints()
    // Reading refresh makes this screen recompose after a purchase or a toggle.
    @Suppress("UNUSED_EXPRESSION")
    refresh
    // Cached until refresh or the profile changes, so a toggle or purchase that doesn't bump
    // refresh would leave the preview showing the old outfit.
    val equipped = remember(refresh, profileId) { progress.equippedCosmetics() }
    // Id of the item being tried on; null means the preview shows only what is equipped.
    var tryOnId by remember { mutableStateOf<String?>(null) }
    val previewWear = equipped.withTryOn(tryOnId)
    // Remembered without a key, so one helper lives for as long as the screen stays in
    // composition.
    val speech = remember { ToomasSpeechHelper(context) }
    var mouthOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so the greeting plays once when the screen enters composition and the helper
    // is shut down when it leaves; the speaking callback drives mouthOpen, so the preview dog's
    // mouth follows the speech.
    DisposableEffect(Unit) {
        AppLog.screen("toomas_shop", "profile=$profileId")
        speech.onSpeakingChanged = { speaking -> mouthOpen = speaking }
        speech.speakAsToomas("Tere poodi! Puuduta riiet — näed mind selles!")
        onDispose { speech.shutdown() }
    }

    val wornLabels = previewWear.wornLabels()
    // An empty worn list gives the fallback text instead of a blank status.
    val wornText = wornLabels.joinToString(" · ").ifBlank { "Ilma riieteta" }
    // Null when nothing is being tried on or when the id matches no item in ToomasShopItems.all.
    val pendingTitle = tryOnId?.let { id -> ToomasShopItems.all.find { it.id == id }?.title }
    val statusLine = when {
        // The try-on line shows only for an item the profile doesn't own yet; once the item is
        // owned, or when no title matched, the status falls back to what is worn.
        pendingTitle != null && tryOnId.let { it != null && !progress.ownsCosmetic(it) } -> "Proovin: $pendingTitle"
        else -> "Seljas: $wornText"
    }

    // An unowned item is tried on with the first tap and bought with the second.
    fun onItemClick(item: ShopItem) {
        val owned = progress.ownsCosmetic(item.id)
        // Uses points from the current composition, which is refreshed after each refresh bump.
        val canAfford = points >= item.cost
        // Branch order matters. Owned items toggle, an unowned item that isn't being previewed
        // becomes the try-on, and only a second tap on the same item reaches the purchase branch.
        // With 25 points and a cost of 30, the first tap previews and the second asks for more
        // points; with 40 points the second tap buys.
        when {
            owned -> {
                val nowOn = progress.toggleCosmetic(item.id)
                // Sets the try-on to the item when it was just put on and clears it when the item
                // is taken off, so the preview doesn't keep showing a removed item.
                tryOnId = if (nowOn) item.id else null
                val line = if (nowOn) {
                    "${item.title} on nüüd seljas!"
                } else {
                    "Võtsin ${item.title.lowercase()} ära."
                }
                speech.speakAsToomas(line)
                refresh++
            }
            tryOnId != item.id -> {
                tryOnId = item.id
                speech.speakAsToomas("Vaata — ${item.title}! Puuduta uuesti, et osta.")
            }
            // buyCosmetic runs only when canAfford is true because && short-circuits, and a false
            // return falls through to the not-enough-points line. tryOnId stays on the item, and
            // after refresh the item counts as owned, so the status switches to the worn line.
            canAfford && progress.buyCosmetic(item.id, item.cost) -> {
                speech.speakAsToomas("Aitäh! ${item.title} on nüüd minu!")
                refresh++
            }
            else -> {
                speech.speakAsToomas("Kogu veel punkte! Vaja ${item.cost}.")
            }
        }
    }

    LearningPlaygroundBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Surface(
                    onClick = onBack,
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    shadowElevation = 3.dp
                ) {
                    Text(
                        text = "←",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = LearningColors.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Text(
                    text = "Toomase pood",
                    color = LearningColors.ink,
                    fontSize = if (landscape) 20.sp else 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp)
                )
                PointsBadge(points)
            }

            // Landscape puts the preview beside the grid and portrait stacks it above the grid;
            // both layouts pass compact = true.
            if (landscape) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ShopPreviewCard(
                        wear = previewWear,
                        mouthOpen = mouthOpen,
                        statusLine = statusLine,
                        modifier = Modifier.width(300.dp),
                        dogSize = 220.dp,
                        compact = true
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentPadding = PaddingValues(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keys cards by item id, so ids in ToomasShopItems.all must be unique for
                        // the lazy grid. The equipped flag calls progress.equippedCosmetics() for
                        // each item instead of using the remembered equipped value.
                        items(ToomasShopItems.all, key = { it.id }) { item ->
                            ShopItemCard(
                                item = item,
                                owned = progress.ownsCosmetic(item.id),
                                equipped = progress.ownsCosmetic(item.id) && item.id in progress.equippedCosmetics().equipped,
                                tryingOn = tryOnId == item.id,
                                points = points,
                                onClick = { onItemClick(item) }
                            )
                        }
                    }
                }
            } else {
                ShopPreviewCard(
                    wear = previewWear,
                    mouthOpen = mouthOpen,
                    statusLine = statusLine,
                    modifier = Modifier.fillMaxWidth(),
                    dogSize = 132.dp,
                    compact = true
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The grid takes whatever height the preview and spacer leave, through weight.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Builds the same cards with the same flags as the landscape grid.
                    items(ToomasShopItems.all, key = { it.id }) { item ->
                        ShopItemCard(
                            item = item,
                            owned = progress.ownsCosmetic(item.id),
                            equipped = progress.ownsCosmetic(item.id) && item.id in progress.equippedCosmetics().equipped,
                            tryingOn = tryOnId == item.id,
                            points = points,
                            onClick = { onItemClick(item) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ShopPreviewCard(
    wear: ToomasCosmetics,
    mouthOpen: Boolean,
    statusLine: String,
    dogSize: Dp,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.88f),
        shadowElevation = 6.dp
    ) {
        // The compact branch sizes the dog from dogSize; the other branch ignores dogSize and
        // works the size out from the space available.
        if (compact) {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                AnimatedToomasDog(
                    isSpeaking = mouthOpen,
                    size = dogSize,
                    cosmetics = wear
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = statusLine,
                    color = LearningColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // Reserves 64dp for the text, keeps at least 80dp, scales by 0.88 and clamps the
            // result to 140–240dp. At 300dp wide and 250dp high this gives min(300, 186) × 0.88,
            // about 164dp. At 100dp high the 80dp floor gives about 70dp, which is raised to
            // 140dp, so the dog can be larger than the space it has.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
            ) {
                // Fit the dog into the space left above the two text lines.
                val dogSizeDynamic = (
                    minOf(
                        maxWidth,
                        (maxHeight - 64.dp).coerceAtLeast(80.dp)
                    ) * 0.88f
                    ).coerceIn(140.dp, 240.dp)
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    AnimatedToomasDog(
                        isSpeaking = mouthOpen,
                        size = dogSizeDynamic,
                        cosmetics = wear
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = statusLine,
                        color = LearningColors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Puuduta riiet paremal!",
                        color = LearningColors.inkSoft,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
internal fun ShopItemCard(
    item: ShopItem,
    owned: Boolean,
    equipped: Boolean,
    tryingOn: Boolean,
    points: Int,
    onClick: () -> Unit
) {
    // Affordability applies only to unowned items, so an owned card is never treated as buyable.
    val canAfford = !owned && points >= item.cost
    // Cards that are being tried on or are equipped get a border from shopBorder and a higher
    // shadow than plain cards.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(shopBorder(equipped, tryingOn))
            .clickable { onClick() },
        shape = RoundedCornerShape(20.dp),
        color = shopCardColor(owned, equipped, tryingOn, canAfford),
        shadowElevation = if (tryingOn || equipped) 8.dp else 3.dp
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The tile's dog wears the cosmetics that soloCosmetic builds for this item, not the
            // profile's outfit, and never speaks.
            AnimatedToomasDog(
                isSpeaking = false,
                size = 96.dp,
                cosmetics = soloCosmetic(item.id)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.title,
                color = LearningColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            // The label follows the same flags as the fill; see actionLabel for the order.
            ActionPill(
                label = actionLabel(owned, equipped, tryingOn, canAfford, item.cost),
                equipped = equipped
            )
        }
    }
}

/**
 * Row-shaped variant of the item card that uses the same flags, fill, border and label, and adds
 * the item's blurb beside a 92dp dog.
 */
@Composable
private fun ShopItemRow(
    item: ShopItem,
    owned: Boolean,
    equipped: Boolean,
    tryingOn: Boolean,
    points: Int,
    onClick: () -> Unit
) {
    // Same rule as in ShopItemCard: owned items are never counted as affordable.
    val canAfford = !owned && points >= item.cost
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(shopBorder(equipped, tryingOn))
            .clickable { onClick() },
        shape = RoundedCornerShape(18.dp),
        color = shopCardColor(owned, equipped, tryingOn, canAfford),
        shadowElevation = if (tryingOn || equipped) 6.dp else 2.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(96.dp),
                contentAlignment = Alignment.Center
            ) {
                AnimatedToomasDog(
                    isSpeaking = false,
                    size = 92.dp,
                    cosmetics = soloCosmetic(item.id)
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    color = LearningColors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = item.blurb,
                    color = LearningColors.inkSoft,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }

            ActionPill(
                label = actionLabel(owned, equipped, tryingOn, canAfford, item.cost),
                equipped = equipped
            )
        }
    }
}

@Composable
private fun ActionPill(
    label: String,
    equipped: Boolean
) {
    // Only the equipped state changes the pill's fill; every other label sits on the honey color.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (equipped) {
            Color(0xFFC8E6C9)
        } else {
            LearningColors.honey
        }
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = LearningColors.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Checks run in order, so equipped beats previewing, previewing beats owned, and owned beats
 * affordable. An owned item that is previewed but not equipped gets the previewing fill, and an
 * unowned item that can't be afforded gets the last fill.
 */
private fun shopCardColor(owned: Boolean, equipped: Boolean, previewing: Boolean, canBuy: Boolean): Color = when {
    equipped -> Color(0xFFFFF8E1)
    previewing -> Color(0xFFE3F2FD)
    owned -> Color(0xFFE8F5E9)
    canBuy -> Color.White.copy(alpha = 0.95f)
    else -> Color(0xFFECEFF1)
}

/**
 * Only previewed or equipped cards get a 3dp border, and equipped decides the border color when
 * both are true. Otherwise the plain Modifier is returned, so then() adds nothing.
 */
private fun shopBorder(equipped: Boolean, previewing: Boolean): Modifier =
    if (previewing || equipped) {
        Modifier.border(
            width = 3.dp,
            color = if (equipped) Color(0xFFFFC107) else LearningColors.skyTop,
            shape = RoundedCornerShape(18.dp)
        )
    } else {
        Modifier
    }

/**
 * The first match wins. With a cost of 30: equipped gives "Seljas", owned but not worn gives "Pane
 * selga", previewed and affordable gives "Osta 30★", previewed but unaffordable gives "Vaja 30★",
 * and anything else gives "30★". An owned card always stops at one of the first two branches, so
 * it never reaches the price labels.
 */
private fun actionLabel(owned: Boolean, equipped: Boolean, previewing: Boolean, canBuy: Boolean, cost: Int): String =
    when {
        equipped -> "Seljas"
        owned -> "Pane selga"
        previewing && canBuy -> "Osta ${cost}★"
        previewing -> "Vaja ${cost}★"
        else -> "${cost}★"
    }
