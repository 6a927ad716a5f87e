/*
 * Runs first-run setup, with LauncherViewModel holding the current SetupStep and OnboardingFlow
 * rendering the page for it. Each page's callback advances the step: permissions, then the PIN,
 * then the profile, then completeSetup. The permissions page re-reads every status when the
 * activity resumes, so returning from a settings screen refreshes the marks. Its buttons reach
 * settings through openPermissionSettings by status id. The profile page saves the new profile and
 * switches to it before setup completes.
 */
package com.alvitor.kontroll

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** First-run setup: permissions, the parent PIN, then the first child profile. */
@Composable
fun OnboardingFlow(viewModel: LauncherViewModel, step: SetupStep) {
    // Every page emits bare children into this one scrolling column, so long permission lists can
    // scroll.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Any step other than PERMISSIONS or SET_PIN lands on profile setup.
        when (step) {
            SetupStep.PERMISSIONS -> OnboardingPermissions(viewModel) { viewModel.setSetupStep(SetupStep.SET_PIN) }
            // The PIN is handed to changeAdminPin before the step moves on.
            SetupStep.SET_PIN -> OnboardingPin { pin ->
                viewModel.changeAdminPin(pin)
                viewModel.setSetupStep(SetupStep.CREATE_PROFILE)
            }
            else -> OnboardingProfileSetup(viewModel) { viewModel.completeSetup() }
        }
    }
}

/** Opens the settings screen that grants the permission with this [AppPermissionStatus.id]. */
fun openPermissionSettings(viewModel: LauncherViewModel, context: Context, id: String) = when (id) {
    "usage" -> viewModel.openUsageStatsSettings(context)
    "overlay" -> viewModel.openOverlaySettings(context)
    "accessibility" -> viewModel.openAccessibilitySettings(context)
    "default_home" -> viewModel.openDefaultHomeSettings(context)
    "battery" -> viewModel.openBatteryOptimizationSettings(context)
    "notif_policy" -> viewModel.openNotificationPolicySettings(context)
    "device_admin" -> viewModel.openDeviceAdminSettings(context)
    "gallery" -> viewModel.openGalleryPermissionSettings(context)
    "all_files" -> viewModel.openAllFilesAccessSettings(context)
    "notifications" -> viewModel.openNotificationPermissionSettings(context)
    else -> viewModel.openAppPermissionSettings(context)
}

/** One permission with its state and a button to its settings screen. */
@Composable
fun PermissionRow(viewModel: LauncherViewModel, status: AppPermissionStatus) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f)) {
            // The mark is chosen from status.granted alone.
            Text((if (status.granted) "✅ " else "⚠️ ") + status.title, fontWeight = FontWeight.Bold)
            Text(status.description, fontSize = 13.sp)
        }
        // Granted rows show no button.
        if (!status.granted) {
            OutlinedButton(onClick = { openPermissionSettings(viewModel, context, status.id) }) { Text("Ava") }
        }
    }
}

/**
 * Permission page. Edasi is enabled whatever the statuses, so the parent can move on with
 * permissions still missing.
 */
@Composable
fun OnboardingPermissions(viewModel: LauncherViewModel, onNext: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once when first composed; later values come only from the resume observer below.
    val statuses = remember { mutableStateOf(viewModel.getPermissionStatuses(context)) }
    // Back from a settings screen: read the statuses again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) statuses.value = viewModel.getPermissionStatuses(context)
        }
        // The effect restarts if lifecycleOwner changes. Its disposal result is built from the
        // same owner and observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        OnboardingObserverDisposable(lifecycleOwner, observer)
    }
    Text("Tere tulemast Kontrolli!", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    Text("Anna Kontrollile need õigused, et laps püsiks turvaliselt oma kodus.")
    statuses.value.forEach { PermissionRow(viewModel, it) }
    Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("Edasi") }
}

@Composable
fun OnboardingPin(onSave: (String) -> Unit) {
    val pin = remember { mutableStateOf("") }
    Text("Lapsevanema PIN", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    Text("Vali neljakohaline PIN. Sellega pääsed seadetesse ja saad Kontrollist väljuda.")
    PinField(pin)
    // Enabled only at exactly four characters. Which characters they are is not checked here.
    Button(onClick = { onSave(pin.value) }, enabled = pin.value.length == 4, modifier = Modifier.fillMaxWidth()) {
        Text("Salvesta PIN")
    }
}

/**
 * Profile page: a name, plus a picture chosen from PROFILE_EMOJIS through the shared item content.
 */
@Composable
fun OnboardingProfileSetup(viewModel: LauncherViewModel, onDone: () -> Unit) {
    val name = remember { mutableStateOf("") }
    // Starts on the first emoji. A null selection still saves as 👶.
    val selectedEmoji = remember { mutableStateOf<String?>("👶") }
    val imageUri = remember { mutableStateOf<String?>(null) }
    // Built once from the emoji list and the two selection states, and used for every item below.
    val itemContent = remember { OnboardingItemContent(PROFILE_EMOJIS, selectedEmoji, imageUri) }
    Text("Lapse profiil", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Lapse nimi") }, singleLine = true)
    Text("Vali pilt: ${selectedEmoji.value ?: ""}")
    LazyRow {
        // The content type comes through OnboardingNullContentType, which gives null for any item.
        items(PROFILE_EMOJIS.size, contentType = OnboardingItemContentTypeAt(OnboardingNullContentType, PROFILE_EMOJIS)) { index ->
            with(itemContent) { Item(index) }
        }
    }
    // The name is trimmed, so "  Mari " saves as "Mari". Saving comes before switching, and onDone
    // last.
    Button(
        onClick = {
            val profile = UserProfile(name = name.value.trim(), emoji = selectedEmoji.value ?: "👶", imageUri = imageUri.value)
            viewModel.saveProfile(profile)
            viewModel.switchProfile(profile)
            onDone()
        },
        enabled = name.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Valmis") }
}

/**
 * The picker shows these in list order, and the first entry matches the default selection.
 */
val PROFILE_EMOJIS = listOf("👶", "👧", "👦", "🧒", "🐶", "🐱", "🦊", "🐻", "🐼", "🦁", "🐸", "🚀")
