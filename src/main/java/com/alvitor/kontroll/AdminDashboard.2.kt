package com.alvitor.kontroll

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun noOpUnit() = Unit

/**
 * Reading State.value inside a composable subscribes that composable, so it recomposes when the
 * value changes.
 */
private fun isMonitoringValue(isMonitoring: State<Boolean>) = isMonitoring.value
private fun maxVolumeValue(maxVolume: State<Int>) = maxVolume.value
private fun maxNotifVolumeValue(maxNotifVolume: State<Int>) = maxNotifVolume.value
private fun maxAlarmVolumeValue(maxAlarmVolume: State<Int>) = maxAlarmVolume.value
private fun profilesValue(profiles: State<List<UserProfile>>) = profiles.value
private fun currentProfileValue(currentProfile: State<UserProfile>) = currentProfile.value
private fun parentPhoneValue(parentPhone: State<String>) = parentPhone.value
private fun showFirstRunTipsValue(showFirstRunTips: State<Boolean>) = showFirstRunTips.value
private fun screenTimeValue(screenTime: State<ScreenTimeStatus>) = screenTime.value
private fun showPinChangeDialogValue(showPinChangeDialog: MutableState<Boolean>) = showPinChangeDialog.value
/**
 * Writing a MutableState recomposes every composable that read it.
 */
private fun setShowPinChangeDialogValue(showPinChangeDialog: MutableState<Boolean>, v: Boolean) { showPinChangeDialog.value = v }
private fun parentPhoneInputValue(parentPhoneInput: MutableState<String>) = parentPhoneInput.value
private fun setParentPhoneInputValue(parentPhoneInput: MutableState<String>, v: String) { parentPhoneInput.value = v }
private fun a11yGrantedValue(a11yGranted: MutableState<Boolean>) = a11yGranted.value
private fun setA11yGrantedValue(a11yGranted: MutableState<Boolean>, v: Boolean) { a11yGranted.value = v }

/** Mark section y-position. In landscape tracking is skipped entirely. */
private fun sectionMark(
    isLandscape: Boolean,
    sectionY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    id: String,
): Modifier = if (isLandscape) Modifier
    else Modifier.onGloballyPositioned { sectionY[id] = it.positionInParent().y.toInt() }

@Composable
private fun tipsCard(sidePad: Dp, showFirstRunTips: State<Boolean>, onManageApps: () -> Unit) {
    // Returning early emits no UI at all, so once the flag is false the card takes no space and
    // its button cannot be reached.
    if (!showFirstRunTipsValue(showFirstRunTips)) return
    AdminSectionCard(accent = AdminColors.ok, sidePad = sidePad) {
        Text("Enne last", color = AdminColors.ok, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "1. Vali lubatud äpid.\n2. Sea ekraaniaeg ja magamaminek.\n3. Vajuta all „Tagasi lapse juurde“.",
            color = Color(0xFF33691E),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(12.dp))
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
    currentProfile: State<UserProfile>,
    onEditProfile: (UserProfile) -> Unit,
) {
    // The card's y offset is stored under "profiles", truncated toward zero (120.7 becomes 120).
    // In landscape nothing is written, so any earlier entry stays as it was.
    AdminSectionCard(
        modifier = Modifier.then(sectionMark(isLandscape, sectionY, "profiles")),
        accent = Color(0xFF7E57C2),
        sidePad = sidePad,
    ) {
        // The card's content scope is passed on so the helper lays out its children inside this
        // card.
        profilesCardContent(onAddProfile, profiles, viewModel, currentProfile, onEditProfile, this)
    }
}

/**
 * Closing by dismissal only hides the dialog and leaves the admin PIN unchanged.
 */
private fun dismissPinChangeDialog(showPinChangeDialog: MutableState<Boolean>) { setShowPinChangeDialogValue(showPinChangeDialog, false) }
/**
 * The dialog closes only after changeAdminPin returns; if that call throws, the dialog stays open.
 */
private fun submitParentPinChange(viewModel: LauncherViewModel, showPinChangeDialog: MutableState<Boolean>, it: String) { viewModel.changeAdminPin(it); setShowPinChangeDialogValue(showPinChangeDialog, false) }
