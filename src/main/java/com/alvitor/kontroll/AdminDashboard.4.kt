package com.alvitor.kontroll

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shown only when the current profile has an id.
@Composable
private fun learningCard(currentProfile: State<UserProfile?>, isLandscape: Boolean, sectionY: SnapshotStateMap<String, Int>, sidePad: Dp) {
    // The id is read once, so the null check and the card share one value; the name is read again
    // and may be null.
    val id = currentProfile.value?.id
    if (id != null) {
        Box(modifier = Modifier.then(mark(isLandscape, sectionY, "learn"))) {
            // A missing name becomes an empty string, so the card always gets a non-null name.
            AdminLearningTodayCard(childId = id, childName = currentProfile.value?.name ?: "", sidePad = sidePad)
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
    AdminSectionCard(modifier = Modifier.then(mark(isLandscape, sectionY, "guard")), glowColor = AdminColors.Danger, sidePad = sidePad) {
        AdminSectionHeader(kicker = "Kaitse", title = childName)
        Spacer(Modifier.height(10.dp))
        // The toggle lambda is remembered per viewModel, so recomposition passes the same instance
        // and a new lambda is made only when the viewModel changes.
        AdminSwitchRow(
            label = "Ekraani jälgimine",
            subtext = if (isMonitoring.value) "Lukk peal — HOME ja teised äpid tõmmatakse tagasi" else "Maas — laps saab välja või alla tõmmata",
            checked = isMonitoring.value,
            onCheckedChange = remember(viewModel) { { viewModel.toggleMonitoring() } },
        )
        // Monitoring is on but the accessibility service is missing.
        if (isMonitoring.value && !a11yGranted.value) {
            Spacer(Modifier.height(10.dp))
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AdminColors.DangerSoft) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Juurdepääsetavus puudub — laps saab teavitusi alla tõmmata.", color = AdminColors.Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The click lambda is keyed on both viewModel and context, so a new context
                    // yields a new lambda instead of keeping the old one.
                    Button(
                        onClick = remember(viewModel, context) { { viewModel.openAccessibilitySettings(context) } },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AdminColors.Danger),
                    ) { Text("Luba HOME-nupu parandus", fontWeight = FontWeight.Black) }
                }
            }
        }
        // This note shows whatever the monitoring and accessibility state.
        AdminQuietNote("Lukk töötab tagasitõmbega. Tahvli kiosk-pinning on maas, et ei tuleks „App is pinned“.")
    }
}
