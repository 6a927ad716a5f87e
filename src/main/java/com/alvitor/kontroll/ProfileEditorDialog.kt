package com.alvitor.kontroll

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Adds or edits a child's profile: name, emoji or picture; a stored profile can be deleted. */
@Composable
fun ProfileEditorDialog(viewModel: LauncherViewModel, profile: UserProfile, onDismiss: () -> Unit) {
    val isNew = remember { viewModel.profiles.value.none { it.id == profile.id } }
    val name = remember { mutableStateOf(profile.name) }
    val selectedEmoji = remember { mutableStateOf<String?>(profile.emoji) }
    val imageUri = remember { mutableStateOf(profile.imageUri) }
    val error = remember { mutableStateOf<String?>(null) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imageUri.value = viewModel.persistProfileImageUri(uri)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isNew) "Uus laps" else "Muuda profiili") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Lapse nimi") }, singleLine = true)
                Text("Vali pilt: ${if (imageUri.value != null) "foto" else selectedEmoji.value ?: ""}")
                LazyRow {
                    items(PROFILE_EMOJIS.size, contentType = ProfileItemContentTypeAt(ProfileNullContentType, PROFILE_EMOJIS)) { index ->
                        val emoji = PROFILE_EMOJIS[index]
                        val onClick = remember(emoji) { ProfileEmojiClick(emoji, selectedEmoji, imageUri) }
                        Text(emoji, fontSize = 32.sp, modifier = Modifier.clickable(onClick = onClick).padding(8.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    imageUri.value?.let {
                        AsyncImage(it, null, Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    }
                    TextButton(onClick = { pickImage.launch("image/*") }) { Text("Vali foto") }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.saveProfile(profile.copy(name = name.value.trim(), emoji = selectedEmoji.value ?: "👶", imageUri = imageUri.value))
                    onDismiss()
                },
                enabled = name.value.isNotBlank(),
            ) { Text("Salvesta") }
        },
        dismissButton = {
            Row {
                if (!isNew) {
                    TextButton(onClick = {
                        error.value = viewModel.deleteProfile(profile)
                        if (error.value == null) onDismiss()
                    }) { Text("Kustuta") }
                }
                TextButton(onClick = onDismiss) { Text("Tühista") }
            }
        },
    )
}
