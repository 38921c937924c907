@file:JvmName("MediaFeedScreenUi")

package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

val SUB_WHITE = Color(0xB3FFFFFF)

fun displayTitleOf(name: String): String = name.substringBeforeLast('.')

fun findVideo(videos: MutableState<List<MediaEntry>>, path: String?): MediaEntry? = videos.value.firstOrNull { it.path == path }

fun jumpToVideo(
    currentCategory: MutableState<String>, videos: MutableState<List<MediaEntry>>, userData: MutableState<UserData>,
    feedVideos: MutableState<List<MediaEntry>>, feedVersion: MutableIntState, currentIndex: MutableIntState,
    currentTab: MutableIntState, playTimeMs: MutableLongState, lastPosSaveSec: MutableLongState,
    holdFF: MutableState<Boolean>, videoScale: MutableState<Float>, context: Context, v: MediaEntry,
) {}

@Composable
fun MediaFeedScreen(onBack: () -> Unit) { Text("MediaFeedScreen") }

object MediaFeedScreenKt {
    @JvmStatic fun `$r8$lambda$6cF491FV_o9rOFegqKR9nHfun_A`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$J4tLpnxtOdzj7P4fQFdjYctYCxk`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$N4GcpcGoISPP40k8qaqSwgXy3tQ`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$On3DxiL8g38upuCr2RGkpto4JjM`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$Z2Nuh_62Bir0l9iJzU_BlEUcD4g`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$_weBvxeFtOKoWoVyKcWtYgIr6As`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$dsX7Ld2KJ6YvWrc5ZCj_QF8T1h4`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$fLk0V4o_jRU4pv7661pRVkOamvw`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$nRBKiQfF4QuWMOYSQgoU7I7W1K8`(vararg a: Any?): Any? = null
    @JvmStatic fun `$r8$lambda$rdFjiN2l1dpucGigRGC7iLBIwGo`(vararg a: Any?): Any? = null
}
