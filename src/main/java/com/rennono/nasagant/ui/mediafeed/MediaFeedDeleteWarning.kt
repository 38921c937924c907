/*
 * Composable body of a delete warning that names the video matching renameTargetPath and states
 * that it and its NAS source file will be removed for good.
 */
package com.rennono.nasagant.ui.mediafeed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.net.MediaEntry

internal class MediaFeedDeleteWarning(
    private val renameTargetPath: MutableState<String?>,
    private val videos: MutableState<List<MediaEntry>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When findVideo returns null, the title shown is empty.
        val old = findVideo(videos, renameTargetPath.value)?.let { v ->
    displayTitleOf(v.name)
} ?: ""
        Text(text = "将删除「$old」及NAS上的源文件，删除后无法恢复。", color = SUB_WHITE, fontSize = 14.sp)
    }
}
