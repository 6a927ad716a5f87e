package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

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
    // Reading the State values here makes the list recompose whenever the profiles or the active
    // profile change.
    profiles.value.forEach { profile ->
        val isActive = profile.id == currentProfile.value?.id
        // Clip comes before background and clickable so the highlight and the ripple both follow
        // the rounded corners. The outer vertical padding sits outside that area, so the gaps
        // between rows are not tappable. The inner padding is inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isActive) AdminColors.accentSoft else Color.Transparent)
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
                    // A profile without an image URI shows its emoji instead. The image is cropped
                    // to fill the circle.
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
            // The weight lets the name take the free width, which keeps the check mark and edit
            // button at the row's end.
            Text(
                profile.name,
                modifier = Modifier.weight(1f),
                color = AdminColors.inkSoft,
                fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.Medium
            )
            if (isActive) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AdminColors.ok
                )
            }
            // Profiili muutmise nupp.
            IconButton(onClick = { onEditProfile(profile) }) {
                // This button takes its own tap, so editing a profile does not also switch to it.
                Icon(Icons.Default.Settings, contentDescription = "Muuda profiili")
            }
        }
    }
}
