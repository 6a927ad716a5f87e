/*
 * Builds the parent dashboard as a single Compose screen that reads the state flows of
 * LauncherViewModel and writes changes back only through its setter and action methods. Portrait
 * shows a jump row over one scrolling column of cards, and landscape splits the same cards into
 * two columns in a different order. A shared map of section positions, filled by sectionMark in
 * portrait, lets the jump row and tool requests scroll to a card. A tool tapped in the extra tools
 * card is stored in the view model, carried out by an effect in AdminDashboard and then cleared. A
 * bar for handing the device back is drawn over the bottom of the whole screen.
 */
package com.alvitor.kontroll

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun AdminDashboard(
    viewModel: LauncherViewModel,
    onManageApps: () -> Unit,
    onEditProfile: (UserProfile) -> Unit,
    onAddProfile: () -> Unit,
    onExitApp: () -> Unit = {}
) {
    val context = LocalContext.current

    // Each flow is collected as State, and the cards further down take these State objects
    // themselves, so reading .value inside a card ties its recomposition to that value only.
    val isMonitoring = viewModel.isMonitoring.collectAsState()
    val maxVolume = viewModel.maxVolume.collectAsState()
    val maxNotifVolume = viewModel.maxNotifVolume.collectAsState()
    val maxAlarmVolume = viewModel.maxAlarmVolume.collectAsState()
    val profiles = viewModel.profiles.collectAsState()
    val currentProfile = viewModel.currentProfile.collectAsState()
    val parentPhone by viewModel.parentPhone.collectAsState()
    val showFirstRunTips = viewModel.showFirstRunTips.collectAsState()
    val screenTime by viewModel.screenTimeStatus.collectAsState()

    // The dialog flag lives here so that ChangePinDialog, the account card and the "security" tool
    // request all drive the same dialog.
    val showPinChangeDialog = remember { mutableStateOf(false) }
    // This is the unsaved edit buffer for the SOS number. Because it is keyed on the stored number
    // and the active profile id, switching profiles or a new stored value replaces whatever was
    // typed but not saved.
    val parentPhoneInput = remember(parentPhone, currentProfile.value?.id) { mutableStateOf(parentPhone) }
    // The first value is read at once, so the warning in guardCard is correct on the first frame
    // before the polling loop has run.
    val a11yGranted = remember { mutableStateOf(MonitoringAccessibilityService.isEnabled(context)) }
    // Re-check the accessibility service state periodically while the dashboard is shown.
    LaunchedEffect(isMonitoring.value) {
        // The effect is keyed on isMonitoring, so toggling monitoring cancels the loop and starts
        // a new one that checks again at once instead of after up to 1500 ms. The loop ends only
        // when the dashboard leaves composition.
        while (true) {
            a11yGranted.value = MonitoringAccessibilityService.isEnabled(context)
            kotlinx.coroutines.delay(1500)
        }
    }

    val orientation = androidx.compose.ui.platform.LocalConfiguration.current.orientation
    val isLandscape = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    // In landscape the padding is halved because each card gets only half the screen width.
    val sidePad = if (isLandscape) 8.dp else 16.dp
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Maps a section key such as "time" or "sos" to its y offset inside the scrolling column, in
    // pixels. It is passed to jumpToSection together with the scroll state, and only sectionMark
    // writes to it, so it receives no positions while in landscape.
    val sectionY = remember { mutableStateMapOf<String, Int>() }
    // This is not remembered, so the permission list is rebuilt on every recomposition of the
    // dashboard and the pill counts follow permissions granted while the screen is open.
    val permissionStatuses = viewModel.getPermissionStatuses(context)
    val requiredPerms = permissionStatuses.filter { it.required }
    // For example, with three required permissions of which two are granted, the pill below reads
    // "2/3" and is not marked ok.
    val grantedReq = requiredPerms.count { it.granted }
    val childName = currentProfile.value?.name ?: "Vali laps"

    // Both callbacks close the dialog, and confirming also hands the PIN to the view model first.
    if (showPinChangeDialog.value) {
        ChangePinDialog(
            onDismiss = { dismissPinChangeDialog(showPinChangeDialog) },
            onConfirm = { pin -> submitParentPinChange(viewModel, showPinChangeDialog, pin) }
        )
    }
    // A tool asked for through openAdminTool opens what the dashboard has for it, then is cleared.
    val adminTool by viewModel.adminTool.collectAsState()
    // This reacts to tools set through openAdminTool from MoreToolsCard. "security" opens the PIN
    // dialog, "bedtime" and "warnings" scroll to the time and SOS sections, and "google" opens app
    // management. Any other value does nothing except get cleared.
    LaunchedEffect(adminTool) {
        when (adminTool) {
            "security" -> showPinChangeDialog.value = true
            "bedtime" -> jumpToSection(scope, scroll, sectionY, "time")
            "google" -> onManageApps()
            "warnings" -> jumpToSection(scope, scroll, sectionY, "sos")
        }
        // The effect reruns only when its key changes. Resetting to null makes the next tap on the
        // same tool a change again, so it opens a second time. The rerun caused by the null itself
        // matches no branch and only clears again.
        viewModel.openAdminTool(null)
    }

    // The outer Box exists so the hand-to-child bar can be overlaid on the bottom of the screen
    // instead of taking space in the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
        // The jump row only appears in portrait, which matches sectionMark recording positions
        // only in portrait.
        if (!isLandscape) {
            AdminJumpRow(
                items = listOf(
                    AdminJumpItem("profiles", "Laps"),
                    AdminJumpItem("learn", "Õppimine"),
                    AdminJumpItem("guard", "Kaitse"),
                    AdminJumpItem("time", "Aeg"),
                    AdminJumpItem("perms", "Õigused"),
                    AdminJumpItem("more", "Rohkem")
                ),
                onJump = { key -> jumpToSection(scope, scroll, sectionY, key) }
            )
        }
        // The weight gives the scrolling column all the height left under the jump row. The 88 dp
        // bottom padding lets the last card scroll clear of the overlaid bottom bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(bottom = 88.dp)
        ) {
            AdminUpdateSection(viewModel = viewModel)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sidePad, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                AdminStatusPill(
                    label = "Jälgimine",
                    value = if (isMonitoring.value) "Peal" else "Maas",
                    ok = isMonitoring.value,
                    modifier = Modifier.weight(1f)
                )
                // For example, 45 minutes used against an effective limit of 60 reads "45/60 m".
                // With the limit off, the fixed off text is shown instead of numbers.
                val screenTimeText = if (screenTime.limitEnabled) {
                    "${screenTime.usedMinutes}/${screenTime.effectiveLimitMinutes} m"
                } else {
                    "Väljas"
                }
                // The pill counts as ok when there is no limit or the limit is not exceeded, so it
                // only turns bad for an enabled limit that has been passed.
                AdminStatusPill(
                    label = "Ekraaniaeg",
                    value = screenTimeText,
                    ok = !screenTime.limitEnabled || !screenTime.limitExceeded,
                    modifier = Modifier.weight(1f)
                )
                // With no required permissions at all the pill reads "0/0" and is not ok, because
                // isNotEmpty is checked first.
                AdminStatusPill(
                    label = "Õigused",
                    value = "$grantedReq/${requiredPerms.size}",
                    ok = requiredPerms.isNotEmpty() && grantedReq == requiredPerms.size,
                    modifier = Modifier.weight(1f)
                )
            }

            // The left column holds tips, profiles, learning, screen time and usage. The right
            // holds protection, volume, apps and SOS, permissions, more tools and account. Every
            // sectionMark call here gets isLandscape true and records nothing.
            if (isLandscape) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        tipsCard(sidePad, showFirstRunTips, onManageApps)
                        profilesCard(sidePad, isLandscape, sectionY, onAddProfile, profiles, viewModel, currentProfile, onEditProfile)
                        learningCard(currentProfile, isLandscape, sectionY, sidePad)
                        Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "time"))) {
                            AdminScreenTimeSection(viewModel, childName, sidePad)
                        }
                        AdminUsageReportSection(viewModel = viewModel, sidePad = sidePad)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        guardCard(sidePad, isLandscape, sectionY, childName, viewModel, isMonitoring, a11yGranted, context)
                        VolumeCard(sidePad, viewModel, maxVolume, maxNotifVolume, maxAlarmVolume)
                        Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "sos"))) {
                            AppsSosCard(sidePad, childName, onManageApps, parentPhoneInput, viewModel, context)
                        }
                        Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "perms"))) {
                            AdminPermissionsSection(viewModel = viewModel, sidePad = sidePad)
                        }
                        MoreToolsCard(sidePad, isLandscape, sectionY, viewModel, context)
                        AdminSectionCard(sidePad = sidePad) { ToolsCard(viewModel, context) }
                        AccountCard(sidePad, onExitApp, showPinChangeDialog)
                    }
                }
            } else {
                // Portrait order differs from landscape: screen time comes after the SOS card
                // here. The sectionMark wrappers record each card's offset for the jump row.
                tipsCard(sidePad, showFirstRunTips, onManageApps)
                profilesCard(sidePad, isLandscape, sectionY, onAddProfile, profiles, viewModel, currentProfile, onEditProfile)
                learningCard(currentProfile, isLandscape, sectionY, sidePad)
                guardCard(sidePad, isLandscape, sectionY, childName, viewModel, isMonitoring, a11yGranted, context)
                VolumeCard(sidePad, viewModel, maxVolume, maxNotifVolume, maxAlarmVolume)
                Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "sos"))) {
                    AppsSosCard(sidePad, childName, onManageApps, parentPhoneInput, viewModel, context)
                }
                Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "time"))) {
                    AdminScreenTimeSection(viewModel, childName, sidePad)
                }
                AdminUsageReportSection(viewModel = viewModel, sidePad = sidePad)
                Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "perms"))) {
                    AdminPermissionsSection(viewModel = viewModel, sidePad = sidePad)
                }
                MoreToolsCard(sidePad, isLandscape, sectionY, viewModel, context)
                AdminSectionCard(sidePad = sidePad) { ToolsCard(viewModel, context) }
                AccountCard(sidePad, onExitApp, showPinChangeDialog)
            }
        }
        }
        // It is aligned to the bottom of the outer Box, so it stays fixed while the cards scroll
        // under it. Tapping it only calls handDeviceToChild.
        AdminHandToChildBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            onHand = { viewModel.handDeviceToChild() }
        )
    }
}

/** Mark section y-position. In landscape tracking is skipped entirely. */
private fun sectionMark(
    isLandscape: Boolean,
    sectionY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    id: String,
): Modifier = if (isLandscape) Modifier
    else Modifier.onGloballyPositioned { sectionY[id] = it.positionInParent().y.toInt() }

@Composable
private fun tipsCard(sidePad: Dp, showFirstRunTips: State<Boolean>, onManageApps: () -> Unit) {
    // When the tips flag is false the function returns before drawing anything, so the card takes
    // no space at all.
    if (!showFirstRunTips.value) return
    AdminSectionCard(accent = AdminColors.Ok, sidePad = sidePad) {
        Text("Enne last", color = AdminColors.Ok, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "1. Vali lubatud äpid.\n2. Sea ekraaniaeg ja magamaminek.\n3. Vajuta all „Tagasi lapse juurde“.",
            color = Color(0xFF33691E),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The button reuses the same onManageApps callback as the app picker button in
        // AppsSosCard.
        OutlinedButton(onClick = onManageApps, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            buttonLabelContent()
        }
    }
}

@Composable
private fun profilesCard(
    sidePad: Dp,
    isLandscape: Boolean,
    sectionY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    onAddProfile: () -> Unit,
    profiles: State<List<UserProfile>>,
    viewModel: LauncherViewModel,
    currentProfile: State<UserProfile?>,
    onEditProfile: (UserProfile) -> Unit,
) {
    // The card registers itself under "profiles", which is the first key in the portrait jump row.
    AdminSectionCard(
        modifier = Modifier.then(sectionMark(isLandscape, sectionY, "profiles")),
        accent = Color(0xFF7E57C2),
        sidePad = sidePad,
    ) {
        profilesCardContent(onAddProfile, profiles, viewModel, currentProfile, onEditProfile)
    }
}

/**
 * This only hides the dialog. Nothing typed in it reaches the view model.
 */
private fun dismissPinChangeDialog(showPinChangeDialog: MutableState<Boolean>) { showPinChangeDialog.value = false }
/**
 * The dialog is closed right after the PIN is passed to changeAdminPin, and any result of that
 * call is not looked at here.
 */
private fun submitParentPinChange(viewModel: LauncherViewModel, showPinChangeDialog: MutableState<Boolean>, pin: String) { viewModel.changeAdminPin(pin); showPinChangeDialog.value = false }

// --------------------------------------------------------------- Dashboard

/*
 * Profiles card content: a header with an add button, then one row per
 * profile that switches the active profile on tap and opens editing via
 * its icon.
 */
@Composable
private fun ColumnScope.profilesCardContent(
    onAddProfile: () -> Unit,
    profiles: State<List<UserProfile>>,
    viewModel: LauncherViewModel,
    currentProfile: State<UserProfile?>,
    onEditProfile: (UserProfile) -> Unit
) {
    AdminSectionHeader("Lapsed", "Puuduta nime, et vahetada aktiivset profiili") {
        IconButton(onClick = onAddProfile) {
            Icon(Icons.Default.Add, contentDescription = "Lisa profiil")
        }
    }
    Spacer(Modifier.height(4.dp))
    // A row counts as active when its id equals the current profile's id. While there is no
    // current profile, no row is highlighted.
    profiles.value.forEach { profile ->
        val isActive = profile.id == currentProfile.value?.id
        // The clip comes before the background and clickable, so both the highlight and the touch
        // ripple follow the rounded corners. The inner padding comes after clickable, so the whole
        // padded row is tappable and switches the profile.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isActive) AdminColors.AccentSoft else Color.Transparent)
                .clickable { viewModel.switchProfile(profile) }
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = Color.White
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A profile with an image URI shows the picture cropped to the 44 dp circle.
                    // Otherwise its emoji is drawn in the same circle.
                    if (profile.imageUri != null) {
                        AsyncImage(
                            model = profile.imageUri,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(profile.emoji, fontSize = 24.sp)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                profile.name,
                modifier = Modifier.weight(1f),
                color = AdminColors.InkSoft,
                fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.Medium
            )
            // The check icon is drawn only for the active row, so inactive rows have their name
            // stretch up to the edit button.
            if (isActive) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AdminColors.Ok
                )
            }
            // Profiili muutmise nupp.
            IconButton(onClick = { onEditProfile(profile) }) {
                Icon(Icons.Default.Settings, contentDescription = "Muuda profiili")
            }
        }
    }
}

// Shown only when the current profile has an id.
@Composable
private fun learningCard(currentProfile: State<UserProfile?>, isLandscape: Boolean, sectionY: SnapshotStateMap<String, Int>, sidePad: Dp) {
    // With no current profile, or one without an id, neither the card nor its "learn" position
    // appears, so a jump to "learn" then finds no entry in sectionY.
    val id = currentProfile.value?.id
    if (id != null) {
        Box(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "learn"))) {
            AdminLearningTodayCard(profileId = id, childName = currentProfile.value?.name ?: "", sidePad = sidePad)
        }
    }
}

@Composable
private fun guardCard(
    sidePad: Dp,
    isLandscape: Boolean,
    sectionY: SnapshotStateMap<String, Int>,
    childName: String,
    viewModel: LauncherViewModel,
    isMonitoring: State<Boolean>,
    a11yGranted: MutableState<Boolean>,
    context: Context,
) {
    // The card registers under "guard", which is the target of the jump row's protection item.
    AdminSectionCard(modifier = Modifier.then(sectionMark(isLandscape, sectionY, "guard")), glowColor = AdminColors.Danger, sidePad = sidePad) {
        AdminSectionHeader(kicker = "Kaitse", title = childName)
        Spacer(Modifier.height(10.dp))
        // The lambda is remembered per view model and ignores the switch's new value.
        // toggleMonitoring flips the stored state, and the switch follows it through isMonitoring.
        AdminSwitchRow(
            label = "Ekraani jälgimine",
            subtext = if (isMonitoring.value) "Lukk peal — HOME ja teised äpid tõmmatakse tagasi" else "Maas — laps saab välja või alla tõmmata",
            checked = isMonitoring.value,
            onCheckedChange = remember(viewModel) { { viewModel.toggleMonitoring() } },
        )
        // Monitoring is on but the accessibility service is missing.
        if (isMonitoring.value && !a11yGranted.value) {
            // The block shows only while monitoring is on and the last poll found the
            // accessibility service disabled. It disappears within one polling interval after the
            // service is enabled.
            Spacer(Modifier.height(10.dp))
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AdminColors.DangerSoft) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Juurdepääsetavus puudub — laps saab teavitusi alla tõmmata.", color = AdminColors.Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = remember(viewModel, context) { { viewModel.openAccessibilitySettings(context) } },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AdminColors.Danger),
                    ) { Text("Luba HOME-nupu parandus", fontWeight = FontWeight.Black) }
                }
            }
        }
        // This flow is collected inside the card instead of in AdminDashboard, so only this card
        // recomposes when kiosk mode changes. The switch passes its new value straight to
        // setKioskMode.
        val kiosk by viewModel.isKioskMode.collectAsState()
        AdminSwitchRow(
            label = "Kioskirežiim",
            subtext = "Kinnitab Kontrolli ekraanile, kui seade on lapse käes",
            checked = kiosk,
            onCheckedChange = { viewModel.setKioskMode(it) },
        )
        AdminQuietNote("Lukk töötab tagasitõmbega. Tahvli kiosk-pinning on maas, et ei tuleks „App is pinned“.")
    }
}

// The volume, apps/SOS and tools cards.
@Composable
private fun VolumeCard(
    sidePad: Dp,
    viewModel: LauncherViewModel,
    maxVolume: State<Int>,
    maxNotifVolume: State<Int>,
    maxAlarmVolume: State<Int>
) {
    // Each slider shows the current cap from its State and writes every change directly through
    // the matching setter, with no separate save step.
    AdminSectionCard(accent = Color(0xFF00897B), sidePad = sidePad) {
        AdminSectionHeader(
            title = "Heli ülempiir",
            subtitle = "Lapse kõlar ei lähe nendest protsentidest üle"
        )
        AdminVolumeSlider("Meedia", maxVolume.value) { viewModel.setMaxVolume(it) }
        AdminVolumeSlider("Teavitused", maxNotifVolume.value) { viewModel.setMaxNotifVolume(it) }
        AdminVolumeSlider("Äratus", maxAlarmVolume.value) { viewModel.setMaxAlarmVolume(it) }
    }
}

@Composable
private fun AppsSosCard(
    sidePad: Dp,
    childName: String,
    onManageApps: () -> Unit,
    parentPhoneInput: MutableState<String>,
    viewModel: LauncherViewModel,
    context: Context
) {
    // Choosing apps goes back out through onManageApps. The SOS number is edited in the shared
    // buffer from AdminDashboard.
    AdminSectionCard(accent = Color(0xFF5C6BC0), sidePad = sidePad) {
        AdminSectionHeader(
            title = "Äpid ja SOS",
            subtitle = childName
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onManageApps,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AdminColors.Accent)
        ) { Text("Vali nähtavad äpid") }
        Spacer(Modifier.height(16.dp))
        Text("SOS number", color = AdminColors.InkSoft, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Typing only changes the local buffer. The stored number changes when the save button
        // below is pressed.
        OutlinedTextField(
            value = parentPhoneInput.value,
            onValueChange = { parentPhoneInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vanema number") },
            placeholder = { Text("Telefoninumber") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp)
        )
        // The buffer is saved exactly as typed, an empty one included, and the toast is shown
        // right after setParentPhone is called.
        Button(
            onClick = {
                viewModel.setParentPhone(parentPhoneInput.value)
                Toast.makeText(context, "Number salvestatud", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AdminColors.Ink)
        ) { Text("Salvesta number") }
    }
}

@Composable
private fun MoreToolsCard(
    sidePad: Dp,
    isLandscape: Boolean,
    sectionY: SnapshotStateMap<String, Int>,
    viewModel: LauncherViewModel,
    context: Context
) {
    // sectionMark registers this card under the key "more" in sectionY, using isLandscape as well.
    AdminSectionCard(
        modifier = Modifier.then(sectionMark(isLandscape, sectionY, "more")),
        accent = Color(0xFF546E7A),
        sidePad = sidePad
    ) {
        // The tool rows here do no work themselves. Each one only stores a key with openAdminTool,
        // and the effect in AdminDashboard carries it out.
        AdminSectionHeader(
            title = "Lisa alvitor",
            subtitle = "Turbe, tüüriline aeg, Google teenused, hoiatused"
        )
        AdminToolRow(
            icon = Icons.Filled.Shield,
            title = "Turbeseaded",
            subtitle = "PIN, nutiekraan, navigatsioonilukk, hoiatused, spikker",
            onClick = { viewModel.openAdminTool("security") }
        )
        AdminToolRow(
            icon = Icons.Filled.Bedtime,
            title = "Tüüriline aeg",
            subtitle = "Ööseadme grupp, variandid, taimer ja testrejiim",
            onClick = { viewModel.openAdminTool("bedtime") }
        )
        AdminToolRow(
            icon = Icons.Filled.Search,
            title = "Google teenused",
            subtitle = "Otsing, Maps, Chrome, YouTube ja parentlack",
            onClick = { viewModel.openAdminTool("google") }
        )
        // The warnings row only exists while strict mode is on in PolicyStore. Both that check and
        // the count are read during composition, so they are refreshed only when this card
        // recomposes.
        if (PolicyStore.strictModeOn(context)) {
            val count = PolicyStore.warningsToday(context)
            AdminToolRow(
                icon = Icons.Filled.WarningAmber,
                title = "Hoiatused · $count täna",
                subtitle = "SOS aktsioon kui lapse telefon tuvastab strict moodis hoiatuse",
                onClick = { viewModel.openAdminTool("warnings") }
            )
        }
    }
}
