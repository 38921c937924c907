/*
 * Chooses the avatar button's label: the change label when either an existing or a newly picked
 * avatar is present, otherwise the choose label.
 */
package com.rennono.nasagant.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * ProfileEditDialog 中头像按钮的文字：尚无头像时为"选择头像"，否则为"更换头像"。
 */
@Composable
internal fun RowScope.ProfileEditAvatarLabel(
    initialAvatar: Bitmap?,
    picked: MutableState<Bitmap?>,
) {
    Text(if (picked.value != null || initialAvatar != null) "更换头像" else "选择头像")
}
