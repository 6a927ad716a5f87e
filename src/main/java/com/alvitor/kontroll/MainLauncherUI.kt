/*
 * Routes the kid side of the launcher. MainLauncherUI holds a per-child screen key and swaps the
 * kid home for the matching full-screen activity; that activity's back callback sets the key to
 * null again. KidHome shows the greeting, Toomas's adventure card, the tiles from KID_TILES, the
 * allowed apps and a time-lock overlay. Its data refreshes on resume and every half minute.
 * Screens that lead elsewhere do so by setting a new key, so all navigation passes through the one
 * when.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/**
 * The kid home: Toomas with today's adventure step, the way to every kid screen, the allowed apps,
 * calling the parent and the parent's PIN entry. [screen] names the kid screen open over it.
 */
@Composable
fun MainLauncherUI(viewModel: LauncherViewModel) {
    val profile by viewModel.currentProfile.collectAsState()
    // Without a current profile, the id falls back to default and the name to empty. The screens
    // and LearningProgressManager still get a key.
    val profileId = profile?.id ?: "default"
    val childName = profile?.name ?: ""
    // Keyed on profileId, so switching child drops back to the home with no screen open. null
    // means the intro or home.
    var screen by remember(profileId) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Toomas's intro runs once per child, before the kid home.
    var introSeen by remember(profileId) { mutableStateOf(LearningProgressManager(context, profileId).hasSeenToomasIntro()) }
    // null and any key without a branch fall to else and show the intro or home. TopicDemoFirst
    // gets a topic and an unlock test: colours pass one that is always true, and the other topics
    // pass LearningProgressManager's section checks.
    when (screen) {
        "Drawing" -> FreeDrawingScreen(profileId) { screen = null }
        "MyDrawings" -> MyDrawingsScreen(profileId) { screen = null }
        "Colors" -> TopicDemoFirst(profileId, "colors", { true }) {
            // The second callback moves on to a next-door key: colours lead to BuyShapes, and
            // shapes to BuyNumbers.
            FindLearningScreen(profileId, "colors", { screen = null }) { screen = "BuyShapes" }
        }
        "Shapes" -> TopicDemoFirst(profileId, "shapes", LearningProgressManager::isShapesSectionUnlocked) {
            FindLearningScreen(profileId, "shapes", { screen = null }) { screen = "BuyNumbers" }
        }
        "Math" -> MathLearningScreen(profileId) { screen = null }
        "Mix" -> PracticeMixScreen(profileId, { screen = null }) { screen = it }
        "BuyShapes", "BuyNumbers", "BuyLetters" ->
            NextDoorScreen(profileId, { screen = null }) { screen = it.replaceFirstChar(Char::uppercaseChar) }
        "Music" -> BuiltInMusicPlayer(viewModel) { screen = null }
        "Gallery" -> KidGalleryScreen(viewModel) { screen = null }
        "Tv" -> ToomasTvScreen { screen = null }
        "Numbers" -> TopicDemoFirst(profileId, "numbers", LearningProgressManager::isNumbersSectionUnlocked) {
            NumberDrawingApp(profileId, onBack = { screen = null })
        }
        "Letters" -> TopicDemoFirst(profileId, "letters", LearningProgressManager::isLettersSectionUnlocked) {
            LetterLearningApp(profileId, onBack = { screen = null })
        }
        "Compare" -> CountCompareScreen(profileId, CountCompareMode.COMPARE, onBack = { screen = null })
        "Balloons" -> BalloonPopScreen(profileId) { screen = null }
        "BonusBalloons" -> BonusGamesScreen(profileId, BonusGameKind.BALLOONS) { screen = null }
        "BonusFishing" -> BonusGamesScreen(profileId, BonusGameKind.FISHING) { screen = null }
        "Maze" -> PlayMazeScreen(profileId) { screen = null }
        "Puzzle" -> PlayPuzzleScreen(profileId) { screen = null }
        "Rocket" -> PlayRocketScreen(profileId) { screen = null }
        "Shop" -> ToomasShopScreen(profileId) { screen = null }
        else -> if (!introSeen) ToomasIntroScreen(profileId, childName) { introSeen = true }
            else KidHome(viewModel, profileId, childName) { screen = it }
    }
}

/**
 * The opt-in is for FlowRow, which wraps the tiles and the apps onto new lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KidHome(viewModel: LauncherViewModel, profileId: String, childName: String, open: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val apps by viewModel.apps.collectAsState()
    val parentPhone by viewModel.parentPhone.collectAsState()
    val timeStatus by viewModel.screenTimeStatus.collectAsState()
    // Keyed on profileId, so switching child builds a new manager. The adventure is read again
    // whenever resumes changes.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    // Bumped on each resume, so the adventure step is read again after a lesson.
    var resumes by remember { mutableIntStateOf(0) }
    val quest = remember(profileId, resumes) { progress.currentAdventure() }
    // This home has its own speech helper, handed to SpeechShutdownDisposable as the effect's
    // result.
    val speech = remember { ToomasSpeechHelper(context) }
    var speaking by remember { mutableStateOf(false) }
    DisposableEffect(speech) {
        speech.onSpeakingChanged = { speaking = it }
        SpeechShutdownDisposable(speech)
    }
    // The observer is added here and handed, with its owner, to MainLauncherObserverDisposable,
    // which the effect returns. Keying on lifecycleOwner gives a new owner a new observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On each resume the app list is also reloaded, so it reflects changes made while
                // the home was hidden.
                resumes++
                viewModel.loadApps(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MainLauncherObserverDisposable(lifecycleOwner, observer)
    }
    // Runs once per profileId; maybeGreet decides for itself whether to speak.
    LaunchedEffect(profileId) {
        ToomasMorningGreeting.maybeGreet(context, profileId, childName, speech)
    }
    // The time status is read again each half minute, so the time lock comes without a tap.
    LaunchedEffect(Unit) {
        // The loop lives only while KidHome is composed, because LaunchedEffect cancels it on
        // leaving. It refreshes first, then waits 30 s.
        while (true) {
            viewModel.refreshScreenTimeStatus()
            delay(30_000L)
        }
    }

    LearningPlaygroundBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Tere, $childName!",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = LearningColors.ink,
                    modifier = Modifier.weight(1f),
                )
                // Tapping the label opens the parent PIN dialog that KontrollApp draws.
                Text(
                    "🔒 Vanem",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                        .clickable { viewModel.setShowPinDialog(true) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            Surface(shape = RoundedCornerShape(24.dp), color = LearningColors.panelSoft, modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                    // Tapping the dog speaks the adventure's story line. onSpeakingChanged then
                    // animates the dog while it talks.
                    AnimatedToomasDog(
                        isSpeaking = speaking,
                        size = 110.dp,
                        modifier = Modifier.clickable { speech.speakAsToomas(quest.storyLine) },
                    )
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(quest.storyTitle, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = LearningColors.ink)
                        Text(quest.bubbleLine(), color = LearningColors.inkSoft)
                        // The button opens destination.name as a screen key. That name must equal
                        // a key handled in MainLauncherUI, or the home stays as it is.
                        Button(
                            onClick = { open(quest.destination.name) },
                            colors = ButtonDefaults.buttonColors(containerColor = LearningColors.accentTeal),
                        ) { Text(quest.ctaButtonLabel() + " ▶", fontWeight = FontWeight.Bold) }
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile opens its own key. The call tile appears only when the parent number
                // is not blank.
                KID_TILES.forEach { (key, label) -> KidTile(label) { open(key) } }
                if (parentPhone.isNotBlank()) KidTile("📞 Helista emale-isale") { viewModel.callParent(context) }
            }
            // The apps heading and grid are left out entirely when the list is empty.
            if (apps.isNotEmpty()) {
                Text("Minu äpid", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = LearningColors.ink)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    apps.forEach { app ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.width(84.dp).clickable { viewModel.launchApp(context, app.packageName) },
                        ) {
                            // Icons become 96×96 bitmaps once per package name rather than on
                            // every recomposition. An app without an icon shows only its name.
                            val icon = remember(app.packageName) { app.icon?.toBitmap(96, 96)?.asImageBitmap() }
                            if (icon != null) Image(icon, contentDescription = null, modifier = Modifier.size(56.dp))
                            Text(app.name, fontSize = 13.sp, textAlign = TextAlign.Center, color = LearningColors.ink, maxLines = 2)
                        }
                    }
                }
            }
        }
        // Keyed on the collected status, so a new status shows or lifts the lock.
        if (key(timeStatus) { viewModel.isOwnTimeLockActive() }) {
            // The overlay fills the home and catches every tap, and each tap opens the parent PIN
            // dialog. When getTimeBlockMessage gives null, a fixed text shows.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize().background(Color(0xF01E3A5F)).clickable { viewModel.setShowPinDialog(true) },
            ) {
                Text(
                    viewModel.getTimeBlockMessage() ?: "Aeg on läbi",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(24.dp),
                )
            }
        }
    }
}

/**
 * A rounded tile used for both the screen tiles and the call tile.
 */
@Composable
private fun KidTile(label: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = LearningColors.panelSoft) {
        Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = LearningColors.ink, modifier = Modifier.padding(16.dp))
    }
}

/** The kid screens the home leads to: key and tile label; each joins [MainLauncherUI]'s `when`. */
private val KID_TILES = listOf(
    "Colors" to "🎨 Värvid",
    "Shapes" to "🔷 Kujundid",
    "Numbers" to "🔢 Numbrid",
    "Letters" to "🔤 Tähed",
    "Math" to "🍎 Liida ja lahuta",
    "Mix" to "🔁 Korda",
    "Compare" to "⚖️ Kumb on rohkem?",
    "Balloons" to "🎈 Õhupallid",
    "BonusBalloons" to "🎁 Boonus: tähepallid",
    "BonusFishing" to "🎣 Boonus: kalapüük",
    "Maze" to "🧭 Labürint",
    "Puzzle" to "🧩 Pusle",
    "Rocket" to "🚀 Rakett",
    "Shop" to "🛍️ Toomase pood",
    "Drawing" to "🎨 Joonista",
    "MyDrawings" to "🖼️ Minu pildid",
    "Music" to "🎵 Muusika",
    "Gallery" to "🖼️ Galerii",
    "Tv" to "📺 Toomase TV",
)
