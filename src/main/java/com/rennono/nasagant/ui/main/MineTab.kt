/*
 * Builds the profile tab: a header with avatar, nickname and binding status that opens
 * ProfileEditDialog, and a list of labelled rows, most of which call back to the caller. Nickname
 * and avatar are MutableState objects created here and passed by reference to the dialog, so
 * saving there updates the header directly. Cached values show at once and are replaced after
 * ProfileSync refreshes. The update row shows updateBusy's text in place of the version while that
 * text is non-null.
 */
package com.rennono.nasagant.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.ui.scan.rememberQrScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 我的：头像与昵称（点按编辑），以及扫一扫、账号绑定、消息、沙龙、反馈、打赏、设置、检查更新入口。 */
@Composable
fun MineTab(
    modifier: Modifier,
    onOpenSettings: () -> Unit,
    onOpenService: (Int) -> Unit,
    onOpenScanResult: (String) -> Unit,
    onOpenAccountBind: () -> Unit,
    onOpenReward: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenSalon: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the cache, so the first frame has a name before the refresh below finishes.
    val nickname = remember { mutableStateOf<String?>(ProfileSync.cachedNickname(ctx)) }
    val avatar = remember { mutableStateOf(ProfileSync.memoryAvatar(ctx)) }
    val showProfileEdit = remember { mutableStateOf(false) }
    val updateBusy = remember { mutableStateOf<String?>(null) }
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
    val scan = rememberQrScan(onOpenScanResult)
    // Keyed on Unit, so this runs once each time the tab enters composition: refresh first, then
    // re-read the cached nickname and load the avatar.
    LaunchedEffect(Unit) {
        ProfileSync.refresh(ctx)
        nickname.value = ProfileSync.cachedNickname(ctx)
        avatar.value = ProfileSync.loadAvatar(ctx)
    }
    // The list order is the display order. The update action does nothing while updateBusy holds
    // text, so repeated taps cannot start a second check.
    val entries = listOf<Pair<String, () -> Unit>>(
        "扫一扫" to scan,
        "账号绑定" to onOpenAccountBind,
        "我的消息" to { onOpenService(24) },
        "沙龙动态" to { onOpenSalon(null) },
        "意见反馈" to onOpenFeedback,
        "打赏支持" to onOpenReward,
        "设置" to onOpenSettings,
        "检查更新" to { if (updateBusy.value == null) scope.launch(Dispatchers.Main) { mineTabUpdateAction(ctx, updateBusy) } },
    )
    Column(modifier.verticalScroll(rememberScrollState())) {
        TabTitle("我的", Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth().clickable { showProfileEdit.value = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarImage(avatar.value, 64)
            Spacer(Modifier.width(16.dp))
            Column {
                // A null nickname and an empty one both show the prompt.
                Text(nickname.value?.ifEmpty { null } ?: "点击设置昵称", style = MaterialTheme.typography.titleMedium)
                Text(if (UniqueCode.isBound(ctx)) "已绑定账号" else "未绑定账号", style = MaterialTheme.typography.bodySmall)
            }
        }
        for ((label, action) in entries) {
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().clickable(onClick = action).padding(16.dp)) {
                Text(label, Modifier.weight(1f))
                // This row is matched by its label text, so renaming the entry means changing both
                // strings.
                if (label == "检查更新") Text(updateBusy.value ?: "v$version")
            }
        }
    }
    // The dialog gets the same state objects, so it can write its changes back and close itself.
    if (showProfileEdit.value) ProfileEditDialog(nickname, avatar, showProfileEdit)
}

/**
 * Crop scales the bitmap to fill the circle. Without a bitmap, the default account icon is drawn
 * at the same size.
 */
@Composable
private fun AvatarImage(bmp: Bitmap?, sizeDp: Int) {
    val m = Modifier.size(sizeDp.dp).clip(CircleShape)
    if (bmp != null) Image(bmp.asImageBitmap(), "头像", m, contentScale = ContentScale.Crop)
    else Icon(Icons.Filled.AccountCircle, "默认头像", m)
}

/** 编辑资料：从系统选一张图片作头像、改昵称，保存后回写到我的页。 */
@Composable
private fun ProfileEditDialog(nickname: MutableState<String?>, avatar: MutableState<Bitmap?>, showProfileEdit: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A local copy seeded once. The shared nickname changes only on save, so cancelling discards
    // the edits.
    val nick = remember { mutableStateOf(nickname.value.orEmpty()) }
    val picked = remember { mutableStateOf<Bitmap?>(null) }
    // A cancelled pick gives a null uri, and an undecodable file gives a null bitmap. Either way,
    // picked keeps its previous value.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { u -> ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } }?.let { picked.value = it }
    }
    // Dismissing or cancelling only hides the dialog. Save passes the edited name, the picked
    // bitmap and the three shared states to mineTabProfileSave in a coroutine.
    AlertDialog(
        onDismissRequest = { showProfileEdit.value = false },
        title = { Text("编辑资料") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(picked.value ?: avatar.value, 48)
                    TextButton(onClick = { pick.launch("image/*") }) { ProfileEditAvatarLabel(avatar.value, picked) }
                }
                OutlinedTextField(nick.value, { nick.value = it }, label = { Text("昵称") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { mineTabProfileSave(ctx, nick.value, picked.value, nickname, avatar, showProfileEdit) } }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showProfileEdit.value = false }) { Text("取消") } },
    )
}
