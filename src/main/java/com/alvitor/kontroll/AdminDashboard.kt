package com.alvitor.kontroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AdminDashboard(
    viewModel: LauncherViewModel,
    onManageApps: () -> Unit,
    onEditProfile: (UserProfile) -> Unit,
    onAddProfile: () -> Unit,
    onExitApp: () -> Unit = {}
) {
    val context = LocalContext.current

    val isMonitoring by viewModel.isMonitoring.collectAsState()
    val maxVolume by viewModel.maxVolume.collectAsState()
    val maxNotifVolume by viewModel.maxNotifVolume.collectAsState()
    val maxAlarmVolume by viewModel.maxAlarmVolume.collectAsState()
    val profiles by viewModel.profiles.collectAsState()
    val currentProfile by viewModel.currentProfile.collectAsState()
    val parentPhone by viewModel.parentPhone.collectAsState()
    val showFirstRunTips by viewModel.showFirstRunTips.collectAsState()
    val screenTime by viewModel.screenTimeStatus.collectAsState()

    val showPinChangeDialog = remember { mutableStateOf(false) }
    // Keyed on the stored number and the profile id, so unsaved typing is discarded when either
    // changes.
    val parentPhoneInput = remember(parentPhone, currentProfile?.id) { mutableStateOf(parentPhone) }
    // The first value is read synchronously, so the first frame shows the real state before the
    // polling loop runs.
    val a11yGranted = remember { mutableStateOf(MonitoringAccessibilityService.isEnabled(context)) }
    // Re-check the accessibility service state periodically while the dashboard is shown.
    LaunchedEffect(isMonitoring) {
        // The loop ends only when the effect is cancelled: when the dashboard leaves composition,
        // or when isMonitoring changes, which restarts it at once. The accessibility state is
        // polled, so a change made in system settings shows up here within about 1.5 s.
        while (true) {
            a11yGranted.value = MonitoringAccessibilityService.isEnabled(context)
            kotlinx.coroutines.delay(1500)
        }
    }

    val orientation = androidx.compose.ui.platform.LocalConfiguration.current.orientation
    val isLandscape = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    val sidePad = if (isLandscape) 8.dp else 16.dp
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val sectionY = remember { mutableStateMapOf<String, Float>() }
    // This is read directly on every recomposition instead of being collected as state. It
    // refreshes only when something else triggers a recomposition.
    val permissionStatuses = viewModel.getPermissionStatuses(context)
    val requiredPerms = permissionStatuses.filter { it.required }
    val grantedReq = requiredPerms.count { it.granted }
    // This label is shown in place of a child's name when no profile is selected.
    val childName = currentProfile?.name ?: "Vali laps"

    if (showPinChangeDialog.value) {
        ChangePinDialog(
            onDismiss = { hidePinChangeDialog(showPinChangeDialog) },
            onConfirm = { pin -> submitPinChange(viewModel, showPinChangeDialog, pin) }
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
        // The jump row is shown only in portrait.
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
                    value = if (isMonitoring) "Peal" else "Maas",
                    ok = isMonitoring,
                    modifier = Modifier.weight(1f)
                )
                // For example, 45 minutes used of a 60 minute limit reads "45/60 m".
                val screenTimeText = if (screenTime.limitEnabled) {
                    "${screenTime.usedMinutes}/${screenTime.effectiveLimitMinutes} m"
                } else {
                    "Väljas"
                }
                AdminStatusPill(
                    label = "Ekraaniaeg",
                    value = screenTimeText,
                    ok = !screenTime.limitEnabled || !screenTime.limitExceeded,
                    modifier = Modifier.weight(1f)
                )
                AdminStatusPill(
                    label = "Õigused",
                    value = "$grantedReq/${requiredPerms.size}",
                    ok = requiredPerms.isNotEmpty() && grantedReq == requiredPerms.size,
                    modifier = Modifier.weight(1f)
                )
            }

            // Landscape splits the same cards across two columns. Portrait stacks them in a
            // different order. A card added to one branch must also be added to the other.
            if (isLandscape) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        TipsCard(sidePad, showFirstRunTips, onManageApps)
                        ProfilesCard(sidePad, isLandscape, sectionY, onAddProfile, profiles, viewModel, currentProfile, onEditProfile)
                        LearningCard(currentProfile, isLandscape, sectionY, sidePad)
                        Box(modifier = Modifier.then(sectionAnchor(isLandscape, sectionY, "time"))) {
                            AdminScreenTimeSection(viewModel, childName, sidePad)
                        }
                        AdminUsageReportSection(viewModel = viewModel, sidePad = sidePad)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        GuardCard(sidePad, isLandscape, sectionY, childName, viewModel, isMonitoring, a11yGranted, context)
                        VolumeCard(sidePad, viewModel, maxVolume, maxNotifVolume, maxAlarmVolume)
                        AppsSosCard(sidePad, childName, onManageApps, parentPhoneInput, viewModel, context)
                        Box(modifier = Modifier.then(sectionAnchor(isLandscape, sectionY, "perms"))) {
                            AdminPermissionsSection(viewModel = viewModel, sidePad = sidePad)
                        }
                        ToolsCard(sidePad, isLandscape, sectionY, viewModel, context)
                        AccountCard(sidePad, onExitApp, showPinChangeDialog)
                    }
                }
            } else {
                TipsCard(sidePad, showFirstRunTips, onManageApps)
                ProfilesCard(sidePad, isLandscape, sectionY, onAddProfile, profiles, viewModel, currentProfile, onEditProfile)
                LearningCard(currentProfile, isLandscape, sectionY, sidePad)
                GuardCard(sidePad, isLandscape, sectionY, childName, viewModel, isMonitoring, a11yGranted, context)
                VolumeCard(sidePad, viewModel, maxVolume, maxNotifVolume, maxAlarmVolume)
                AppsSosCard(sidePad, childName, onManageApps, parentPhoneInput, viewModel, context)
                Box(modifier = Modifier.then(sectionAnchor(isLandscape, sectionY, "time"))) {
                    AdminScreenTimeSection(viewModel, childName, sidePad)
                }
                AdminUsageReportSection(viewModel = viewModel, sidePad = sidePad)
                Box(modifier = Modifier.then(sectionAnchor(isLandscape, sectionY, "perms"))) {
                    AdminPermissionsSection(viewModel = viewModel, sidePad = sidePad)
                }
                ToolsCard(sidePad, isLandscape, sectionY, viewModel, context)
                AccountCard(sidePad, onExitApp, showPinChangeDialog)
            }
        }
        }
        // The bar is declared after the Column, so it is drawn on top of the scrolling content.
        AdminHandToChildBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            onHand = { handToChild(viewModel) }
        )
    }
}
