/*
 * Runs a vertical video feed with favourites and comments tabs, keeping all screen state in
 * remembered Compose holders. MediaFeedScreen creates the holders and hands them, not their
 * values, to small invokable objects whose calls end in MediaFeedActions, which casts the
 * star-projected holders back to typed ones. Data flows from load (repo list plus user data)
 * through pickCategory, which filters videos into feed and bumps ver so the pager is rebuilt; the
 * settled page then calls play. Every change to UserData goes through save, which replaces ud at
 * once and uploads in the background, so ud, playing, feed and index are shared by nearly every
 * action.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.pager.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.*
import kotlinx.coroutines.*

private typealias A = MutableState<*>
private typealias I = MutableIntState
private typealias L = MutableLongState

/**
 * The cast is unchecked, so it succeeds for any T; a wrong T only fails later, when a value read
 * through it is used as that type.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> A.of() = this as MutableState<T>
/**
 * Writes through MutableState<Any?>, so no check is made that v matches the holder's real type.
 */
private fun A.set(v: Any?) { of<Any?>().value = v }

/**
 * White at about 70% opacity, used for secondary text.
 */
val SUB_WHITE = Color(0xB3FFFFFF)

/**
 * Drops only the last extension: "clip.mp4" gives "clip", "a.b.mp4" gives "a.b", and a name
 * without a dot is returned whole.
 */
fun displayTitleOf(name: String): String = name.substringBeforeLast('.')

/**
 * Matches by exact path and returns the first match; a null path or one no longer listed gives
 * null.
 */
fun findVideo(videos: MutableState<List<MediaEntry>>, path: String?): MediaEntry? = videos.value.firstOrNull { it.path == path }

/** 跳到视频 v：切到它的分类，翻到它那一页，回到视频页签。 */
fun jumpToVideo(
    currentCategory: MutableState<String>, videos: MutableState<List<MediaEntry>>, userData: MutableState<UserData>,
    feedVideos: MutableState<List<MediaEntry>>, feedVersion: MutableIntState, currentIndex: MutableIntState,
    currentTab: MutableIntState, playTimeMs: MutableLongState, lastPosSaveSec: MutableLongState,
    holdFF: MutableState<Boolean>, videoScale: MutableState<Float>, context: Context, v: MediaEntry,
) {
    // pickCategory sets the index to the last-watched video, so the next line must run after it to
    // override that choice.
    MediaFeedActions.pickCategory(v.category, currentCategory, videos, userData, feedVideos, feedVersion, currentIndex, playTimeMs, lastPosSaveSec, holdFF, videoScale, context)
    // indexOfFirst gives -1 when v is not in the new feed, which is clamped to page 0.
    currentIndex.intValue = feedVideos.value.indexOfFirst { it.path == v.path }.coerceAtLeast(0)
    // Tab 0 is the video pager, matching the TabRow order at the bottom.
    currentTab.intValue = 0
}

/** NAS 上用户数据的键：绑定账号后用账号标识，否则用本机唯一码。 */
internal fun userKey(ctx: Context) = PushRepo.accountUid(ctx).ifEmpty { UniqueCode.ensureCode(ctx) }

/** 换上新的用户数据并上传到 NAS，失败时提示。 */
private fun save(scope: CoroutineScope, repo: MediaFeedRepo, ctx: Context, d: UserData, ud: A, syncing: A, msg: A) {
    // ud is replaced before the upload starts, so the UI shows the change at once; a failed upload
    // only shows a message and does not undo it.
    ud.set(d)
    syncing.set(true)
    scope.launch {
        // d is the value captured at call time, so later edits to ud do not change what this
        // upload sends.
        try { MediaFeedUploader(repo, ctx, d, userKey(ctx)).upload() } catch (e: Exception) { msg.set("同步到NAS失败：${e.message}") }
        // Runs after both success and failure, so the header's syncing label always clears.
        syncing.set(false)
    }
}

/**
 * Renames key from to `to`, or drops it when `to` is null: {"a":1,"b":2}.move("a","c") gives
 * {"c":1,"b":2}, and move("a", null) gives {"b":2}. If `to` is already a key, toMap keeps
 * whichever pair comes later in iteration order.
 */
private fun <V> Map<String, V>.move(from: String, to: String?) = mapNotNull { (k, v) -> (if (k == from) to else k)?.let { it to v } }.toMap()

/**
 * Minutes are not wrapped into hours: 125000 ms gives "2:05", and 3725000 ms gives "62:05".
 */
private fun hms(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * Size is divided by 2^20, so 5242880 bytes shows as "5.0 MB"; %tF prints m.time as a
 * year-month-day date.
 */
private fun info(m: VideoMeta) = "%.1f MB · %tF".format(m.size / 1048576.0, m.time)

/** MediaFeedScreen 各动作的实现，由同包的 MediaFeedPlay、MediaFeedLoad 等调用（状态以 MutableState<*> 传入，这里还原类型）。 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
object MediaFeedActions {
    /** 收藏/取消收藏 e，上传到 NAS；收藏时显示红心。 */
    @JvmStatic fun toggleFavorite(e: MediaEntry, ud: A, scope: CoroutineScope, msg: A, syncing: A, repo: MediaFeedRepo, ctx: Context, heart: A) {
        val d = ud.value as UserData
        // fav is true when e is not yet a favourite, so the same call adds or removes it.
        val fav = e.path !in d.favorites
        save(scope, repo, ctx, d.copy(favorites = if (fav) d.favorites + e.path else d.favorites - e.path), ud, syncing, msg)
        // The heart overlay is shown only when adding; a removal sets it false.
        heart.set(fav)
    }

    /** 重命名（del=false，名字取 newName，保留扩展名）或删除（del=true）target 指的视频，再更新列表与用户数据。 */
    @JvmStatic fun renameOrDelete(
        del: Boolean, scope: CoroutineScope, target: A, ctx: Context, newName: A, nameErr: A, loading: A, videos: A, cats: A, cat: A,
        ud: A, syncing: A, dialog: I, repo: MediaFeedRepo, metas: SnapshotStateMap<*, *>, msg: A, feed: A, playing: A, meta: A,
        commentPath: A, comment: A, holdFF: A, scale: A, isPlaying: A, heart: A, ver: I, index: I, pagerRef: A, pos: L, saveSec: L, dur: L,
    ) {
        // Without a target path there is nothing to act on, and no state changes.
        val p = target.value as String? ?: return
        // newName is read and cast even for a delete, so it must always hold a String.
        val n = (newName.value as String).trim()
        val nameErr = nameErr.of<String?>()
        val loading = loading.of<Boolean>()
        // Only renames are validated: "   " trims to empty and "a/b" contains a slash, so both are
        // rejected here before loading is set.
        if (!del && (n.isEmpty() || '/' in n)) { nameErr.value = "名称不能为空，也不能含 /"; return }
        // While loading is true, the confirm button is disabled, and openEditPanel, refresh and
        // sendComment return early.
        loading.value = true
        nameErr.value = null
        scope.launch {
            try {
                // The extension is taken from the last path segment only: "x/clip.mp4" gives
                // "mp4", and "x/clip" gives "" through the empty fallback value.
                val ext = p.substringAfterLast('/').substringAfterLast('.', "")
                // to is null for a delete and otherwise the path returned by repo.rename; renaming
                // to "trip" with ext "mp4" asks for "trip.mp4". Any exception here goes to the
                // catch, before any state is touched.
                val to = if (del) { repo.delete(ctx, p); null } else repo.rename(ctx, p, if (ext.isEmpty()) n else "$n.$ext")
                // ud is read after the repo call, so saves made while the request was running are
                // included.
                val d = ud.value as UserData
                val playing = playing.of<String?>()
                // For the video being played, the current position is written first, so the move
                // below carries it to the new path, or drops it on delete.
                val ps = if (playing.value == p) d.positions + (p to pos.longValue) else d.positions
                // UserData is built positionally: favorites with p replaced or removed, comments
                // and positions moved, and last set to the new path or "" on delete.
                save(scope, repo, ctx, UserData(d.favorites.mapNotNull { if (it == p) to else it }, d.comments.move(p, to), ps.move(p, to),
                    if (d.last == p) to.orEmpty() else d.last), ud, syncing, msg)
                val metas = metas as SnapshotStateMap<String, VideoMeta>
                // The cached meta follows the rename; on delete it is only removed.
                metas.remove(p)?.let { m -> if (to != null) metas[to] = m }
                val videos = videos.of<List<MediaEntry>>()
                // A renamed entry is rebuilt from its new path with MediaEntry.of; a deleted one
                // is dropped by mapNotNull.
                videos.value = videos.value.mapNotNull { if (it.path == p) to?.let(MediaEntry::of) else it }
                val cats = cats.of<List<String>>()
                // Recomputed from the remaining videos, so a category whose only video was deleted
                // disappears.
                cats.value = videos.value.map { it.category }.distinct()
                // Closes the comment panel if it was open on the changed video.
                if (commentPath.value == p) { commentPath.set(null); comment.set("") }
                // 正在播放的视频被改动：停下，换页后按新路径重新播放
                if (playing.value == p) { playing.value = null; meta.set(null); isPlaying.set(false); dur.longValue = 0 }
                // Saved because pickCategory below resets the index to the last-watched video.
                val keep = index.intValue
                // Keeps the current category if it still exists, else takes the first one, else ""
                // when no videos are left.
                pickCategory((cat.value as String).takeIf { it in cats.value } ?: cats.value.firstOrNull().orEmpty(), cat, videos, ud, feed, ver, index, pos, saveSec, holdFF, scale, ctx)
                val size = (feed.value as List<*>).size
                // Clamps the old page: keep 5 with 3 videos gives 2; an empty feed leaves
                // pickCategory's 0.
                if (size > 0) index.intValue = keep.coerceAtMost(size - 1)
                // Cleared until the pager, rebuilt through the ver bump in pickCategory, publishes
                // its new state from SideEffect.
                pagerRef.set(null)
                heart.set(false)
                dialog.intValue = 0
                target.set(null)
                // The dialog closes only on success; the message reports the trimmed name.
                msg.set(if (del) "已删除" else "已重命名为「$n」")
            } catch (e: Exception) {
                // On failure the error appears inside the still-open dialog and no list or user
                // data is changed.
                nameErr.value = "操作失败：${e.message}"
            }
            // Cleared after both outcomes, so the confirm button is enabled again.
            loading.value = false
        }
    }

    /** 读取：视频列表、用户数据（来自 NAS）与个人资料，恢复分类与正在播放的视频，其余界面状态复位。 */
    @JvmStatic fun load(
        scope: CoroutineScope, loading: A, msg: A, ctx: Context, videos: A, cats: A, ver: I, repo: MediaFeedRepo, cat: A, ud: A, feed: A,
        playing: A, meta: A, pos: L, holdFF: A, scale: A, nick: A, avatar: A, autoNext: A, commentPath: A, comment: A, target: A,
        index: I, dialog: I, syncing: A, saveSec: L, dur: L, seekMs: L, metas: SnapshotStateMap<*, *>,
    ) {
        val loading = loading.of<Boolean>()
        val msg = msg.of<String?>()
        // loading blocks refresh and the edit and comment actions until the coroutine ends.
        loading.value = true
        msg.value = null
        scope.launch {
            try {
                // The list is fetched first; if it or loadUserData throws, videos and categories
                // keep their old values.
                val list = repo.list(ctx)
                ud.set(repo.loadUserData(ctx, userKey(ctx)))
                videos.set(list)
                // distinct keeps categories in the order they first appear in the list.
                val cs = list.map { it.category }.distinct()
                cats.set(cs)
                // Clearing metas makes the favourites tab fetch fresh metadata for each card.
                metas.clear()
                dialog.intValue = 0; target.set(null); commentPath.set(null); comment.set("")
                // seekMs -1 means no slider drag is in progress, so the slider shows the live
                // position.
                syncing.set(false); seekMs.longValue = -1
                val playing = playing.of<String?>()
                // The playing path is kept so the pager can return to the same video after the
                // feed is rebuilt.
                val keep = playing.value
                // Category order of preference: the current one if still listed, then the one
                // saved in Prefs, then the first, then "".
                val c = (cat.value as String).takeIf { it in cs } ?: Prefs.get(ctx, "mediaCategory", "").takeIf { it in cs }
                pickCategory(c ?: cs.firstOrNull().orEmpty(), cat, videos, ud, feed, ver, index, pos, saveSec, holdFF, scale, ctx)
                val i = (feed.value as List<*>).indexOfFirst { (it as MediaEntry).path == keep }
                // If the playing video is not in the new feed, playing is cleared, which makes the
                // screen's effect clear the player's items.
                if (i >= 0) index.intValue = i else { playing.value = null; meta.set(null); dur.longValue = 0 }
                // With no saved value the default "1" turns auto-next on.
                autoNext.set(Prefs.get(ctx, "mediaAutoNext", "1") == "1")
            } catch (e: Exception) {
                msg.value = "加载失败：${e.message}"
            }
            loading.value = false
            // Runs after loading is cleared and even after a failed load; any exception from the
            // profile loader is swallowed by runCatching.
            runCatching { MediaFeedProfileLoader(ctx, nick.of(), avatar.of()).load() }
        }
    }

    /** 把选中的图片设为头像，存入个人资料。 */
    @JvmStatic fun setAvatar(ctx: Context, avatar: A, nick: A, msg: A, holdFF: A, scale: A, uri: Uri?) {
        // uri is null when the picker is cancelled.
        uri ?: return
        // 选图期间按住/缩放的手势收不到抬起，回来时复位
        holdFF.set(false)
        scale.set(1f)
        // Both an exception and a failed decode end up as null.
        val b = try { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        if (b == null) { msg.set("无法读取图片"); return }
        // Scales the longer side down to at most 256 and never enlarges: 1024x768 gives k=0.25 and
        // 256x192, while 100x50 keeps k=1.
        val k = minOf(1f, 256f / maxOf(b.width, b.height))
        // maxOf(1, …) keeps very thin images valid: 2000x3 with k=0.128 would round its height to
        // 0, so 1 is used instead.
        val s = Bitmap.createScaledBitmap(b, maxOf(1, (b.width * k).toInt()), maxOf(1, (b.height * k).toInt()), true)
        avatar.set(s)
        // Saved together with the current nickname, which must be a String.
        ProfileSync.saveLocalProfile(ctx, nick.value as String, s)
        msg.set("头像已更新")
    }

    /** 选分类：列出该分类的视频，从上次看的那个开始，播放状态复位。 */
    @JvmStatic fun pickCategory(name: String, cat: A, videos: A, ud: A, feed: A, ver: I, index: I, pos: L, saveSec: L, holdFF: A, scale: A, ctx: Context) {
        cat.set(name)
        // Persisted so that load can restore this category next time.
        Prefs.set(ctx, "mediaCategory", name)
        // Keeps the order of videos and exact category matches only.
        val f = (videos.value as List<*>).map { it as MediaEntry }.filter { it.category == name }
        feed.set(f)
        // Bumping ver rekeys rememberPagerState in the screen, so a new pager starts at the index
        // set below.
        ver.intValue++
        index.intValue = f.indexOfFirst { it.path == (ud.value as UserData).last }.coerceAtLeast(0)
        // pos is reset and saveSec set to 0, so the polling loop saves on its first tick once a
        // video plays.
        pos.longValue = 0
        saveSec.longValue = 0
        holdFF.set(false)
        scale.set(1f)
    }

    /** 播放 e（已在播放则暂停/继续），并取视频信息、按 NAS 记下的进度续播。 */
    @JvmStatic fun play(
        e: MediaEntry, player: ExoPlayer, playing: A, ctx: Context, meta: A, index: I, scope: CoroutineScope, feed: A, holdFF: A,
        repo: MediaFeedRepo, scale: A, msg: A, commentPath: A,
    ) {
        val playing = playing.of<String?>()
        // Calling play for the video already loaded toggles pause and play instead of restarting
        // it.
        if (playing.value == e.path) {
            if (player.isPlaying) player.pause() else player.play()
            return
        }
        val meta = meta.of<VideoMeta?>()
        playing.value = e.path
        // Clears the old video's meta, message and comment panel before the new one loads.
        meta.value = null; msg.set(null); commentPath.set(null)
        holdFF.set(false); scale.set(1f)
        // Syncs the index with e's place in the feed, or 0 when it is absent.
        index.intValue = (feed.value as List<*>).indexOfFirst { (it as MediaEntry).path == e.path }.coerceAtLeast(0)
        player.setMediaItem(MediaItem.fromUri(repo.videoUrl(ctx, e.path)))
        // prepare and play start playback before the meta arrives, so a stored position is applied
        // later.
        player.prepare()
        player.play()
        scope.launch {
            val m = loadVideoMeta(repo, ctx, e, userKey(ctx))
            // If the user moved to another video while meta loaded, the result is dropped.
            if (playing.value != e.path) return@launch
            meta.value = m
            // Resumes only if playback has not passed one second: with m.pos 90000 and
            // currentPosition 300 it seeks to 90 s, but at 5000 it leaves the position alone.
            if (m != null && m.pos > 0 && player.currentPosition < 1000) player.seekTo(m.pos)
        }
    }

    /** 刷新：正在读取时不重复，否则重新读取（保留当前分类与视频）。 */
    @JvmStatic fun refresh(
        loading: A, scope: CoroutineScope, msg: A, ctx: Context, videos: A, cats: A, ver: I, repo: MediaFeedRepo, cat: A, ud: A, feed: A,
        playing: A, meta: A, pos: L, holdFF: A, scale: A, nick: A, avatar: A, autoNext: A, commentPath: A, comment: A, target: A,
        index: I, dialog: I, syncing: A, saveSec: L, dur: L, seekMs: L, metas: SnapshotStateMap<*, *>,
    ) { if (loading.value != true) load(scope, loading, msg, ctx, videos, cats, ver, repo, cat,
        ud, feed, playing, meta, pos, holdFF, scale, nick, avatar, autoNext, commentPath, comment, target, index, dialog, syncing, saveSec, dur, seekMs, metas) }

    /** 打开 e 的重命名/删除面板。 */
    @JvmStatic fun openEditPanel(e: MediaEntry, target: A, newName: A, nameErr: A, commentPath: A, holdFF: A, msg: A, dialog: I, loading: A) {
        // Editing is refused while a load or edit is running.
        if (loading.value == true) return
        target.set(e.path)
        // The field shows the name without its extension; renameOrDelete adds the extension back.
        newName.set(displayTitleOf(e.name))
        nameErr.set(null); commentPath.set(null); holdFF.set(false); msg.set(null)
        // Dialog 1 is the rename form; 2 is the delete confirmation and 0 means closed.
        dialog.intValue = 1
    }

    /** 发表评论到 commentPath 的视频（评论的正是在播视频时带上播放时间），上传到 NAS。 */
    @JvmStatic fun sendComment(
        comment: A, repo: MediaFeedRepo, ctx: Context, scope: CoroutineScope, ud: A, commentPath: A, pos: L, msg: A, nick: A, syncing: A,
        playing: A, videos: A, loading: A,
    ) {
        // commentPath is the video whose comment panel is open.
        val p = commentPath.value as String?
        val t = (comment.value as String).trim()
        // Also refuses a path no longer in videos, such as a video deleted while its panel was
        // open.
        if (p == null || t.isEmpty() || loading.value == true || findVideo(videos.of(), p) == null) return
        // Only a comment on the playing video gets a time: pos 65000 gives the prefix "1:05 ".
        val at = if (playing.value == p) hms(pos.longValue) + " " else ""
        val d = ud.value as UserData
        // Appends one line to the video's list as "[time ]nick：text", using "我" for an empty
        // nickname, such as "1:05 我：hi".
        save(scope, repo, ctx, d.copy(comments = d.comments + (p to d.comments[p].orEmpty() + "$at${(nick.value as String).ifEmpty { "我" }}：$t")), ud, syncing, msg)
        // The field is cleared once the save is launched, whatever the upload result.
        comment.set("")
    }

    /** 返回键：依次关闭面板、评论、缩放/快进；都没有时两秒内再按一次才退出。 */
    @JvmStatic fun back(
        commentPath: A, ctx: Context, target: A, newName: A, nameErr: A, comment: A, holdFF: A, scale: A, msg: A, heart: A, dialog: I,
        leave: A, backMs: L,
    ) {
        val now = System.currentTimeMillis()
        // Each press handles only the first case that applies: dialog, then comment panel, then
        // zoom or fast-forward, then exit.
        when {
            // Closing the dialog also clears the rename fields so the next opening starts fresh.
            dialog.intValue != 0 -> { dialog.intValue = 0; target.set(null); newName.set(""); nameErr.set(null) }
            commentPath.value != null -> { commentPath.set(null); comment.set("") }
            scale.value != 1f || holdFF.value == true -> { scale.set(1f); holdFF.set(false) }
            // A second press within 2000 ms sets leave, which the screen turns into onBack: a
            // press at 10000 then one at 11500 leaves.
            now - backMs.longValue < 2000 -> leave.set(true)
            else -> {
                // backMs starts at 0, so the first press always lands here and only shows the
                // hint.
                backMs.longValue = now
                msg.set(null)
                heart.set(false)
                Toast.makeText(ctx, "再按一次返回退出", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Secondary text line in the dim white colour.
 */
@Composable private fun Sub(t: String) = Text(t, color = SUB_WHITE, fontSize = 12.sp)
/**
 * Each helper remembers its holder per call site, so the initial value is used only in the first
 * composition.
 */
@Composable private fun <T> st(v: T) = remember { mutableStateOf(v) }
/**
 * Int holders always start at 0.
 */
@Composable private fun ist() = remember { mutableIntStateOf(0) }
@Composable private fun lst(v: Long) = remember { mutableLongStateOf(v) }

/** 视频流（服务 30）：NAS 媒体目录里的视频按分类竖向翻页播放，另有收藏与评论页签。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaFeedScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // repo and player are remembered so recomposition does not recreate them; the player is
    // released when the effect below is disposed.
    val repo = remember { MediaFeedRepo() }
    val player = remember { ExoPlayer.Builder(ctx).build() }
    val cats = st(listOf<String>()); val cat = st(""); val videos = st(listOf<MediaEntry>()); val ud = st(UserData()); val feed = st(listOf<MediaEntry>())
    val loading = st(false); val msg = st<String?>(null); val holdFF = st(false); val scale = st(1f); val isPlaying = st(false); val autoNext = st(true)
    val pagerRef = st<PagerState?>(null); val nick = st(""); val avatar = st<Bitmap?>(null); val target = st<String?>(null); val newName = st("")
    val nameErr = st<String?>(null); val comment = st(""); val commentPath = st<String?>(null); val playing = st<String?>(null)
    val meta = st<VideoMeta?>(null); val syncing = st(false); val leave = st(false); val heart = st(false); val aspect = st(0f)
    val ver = ist(); val index = ist(); val tab = ist(); val dialog = ist()
    // seekMs starts at -1, meaning no slider drag.
    val pos = lst(0); val saveSec = lst(0); val dur = lst(0); val seekMs = lst(-1); val backMs = lst(0)
    // Shared cache: favourite cards fill it, renameOrDelete moves entries and load clears it.
    val metas = remember { mutableStateMapOf<String, VideoMeta>() }

    // Built again on each recomposition from the same holders, so calls see current state rather
    // than values from construction.
    val load = MediaFeedLoad(scope, loading, msg, ctx, videos, cats, ver, repo, cat, ud, feed, playing, meta, pos,
        holdFF, scale, nick, avatar, autoNext, commentPath, comment, target, index, dialog, syncing, saveSec, dur, seekMs, metas)
    val refresh = MediaFeedRefresh(loading, scope, msg, ctx, videos, cats, ver, repo, cat, ud, feed, playing, meta, pos,
        holdFF, scale, nick, avatar, autoNext, commentPath, comment, target, index, dialog, syncing, saveSec, dur, seekMs, metas)
    // edit builds a new MediaFeedRenameOrDelete per click, with del fixed at that moment; it is
    // invoked as edit(flag)().
    val edit = { del: Boolean -> MediaFeedRenameOrDelete(del, scope, target, ctx, newName, nameErr, loading, videos, cats, cat,
        ud, syncing, dialog, repo, metas, msg, feed, playing, meta, commentPath, comment, holdFF, scale, isPlaying, heart, ver, index, pagerRef, pos, saveSec, dur) }
    val onPicked = MediaFeedSetAvatar(ctx, avatar, nick, msg, holdFF, scale)
    // The picked content Uri, or null on cancel, is passed to onPicked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { onPicked(it) }
    val send = MediaFeedSendComment(comment, repo, ctx, scope, ud, commentPath, pos, msg, nick, syncing, playing, videos, loading)
    val back = MediaFeedBack(commentPath, ctx, target, newName, nameErr, comment, holdFF, scale, msg, heart, dialog, leave, backMs)

    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { load() }
    BackHandler { back() }
    // onBack runs from an effect, not from inside composition.
    if (leave.value) LaunchedEffect(Unit) { onBack() }
    DisposableEffect(player) {
        // Both listeners are added once per player instance.
        player.addListener(MediaFeedPlayerListener(isPlaying, scope, player, feed, autoNext, pagerRef))
        player.addListener(object : Player.Listener {
            // The error names the playing video's title, taken from its path.
            override fun onPlayerError(error: PlaybackException) { msg.value = "无法播放「${displayTitleOf(MediaEntry.of(playing.value.orEmpty()).name)}」" }
            // Aspect includes the pixel ratio: 1920x1080 with ratio 1 gives about 1.78; a zero
            // height is ignored.
            override fun onVideoSizeChanged(s: VideoSize) { if (s.height > 0) aspect.value = s.width * s.pixelWidthHeightRatio / s.height }
        })
        onDispose { player.release() }
    }
    // Holding a page plays at double speed; release restores normal speed.
    LaunchedEffect(holdFF.value) { player.setPlaybackSpeed(if (holdFF.value) 2f else 1f) }
    // Clearing playing, as in load or renameOrDelete, also empties the player.
    LaunchedEffect(playing.value) { if (playing.value == null) player.clearMediaItems() }
    // Leaving the video tab pauses playback.
    LaunchedEffect(tab.intValue) { if (tab.intValue != 0) player.pause() }
    // Keyed on the value, so each time heart becomes true it hides again after 800 ms.
    LaunchedEffect(heart.value) { if (heart.value) { delay(800); heart.value = false } }
    // 每半秒更新进度；播放中每 10 秒把进度存到 NAS
    LaunchedEffect(player) {
        // Runs until the effect leaves composition, polling every 500 ms.
        while (true) {
            delay(500)
            pos.longValue = player.currentPosition
            // The duration is negative while unknown, so it is clamped to 0, which also hides the
            // slider.
            dur.longValue = player.duration.coerceAtLeast(0)
            val p = playing.value
            val now = System.currentTimeMillis() / 1000
            // Saves at most every 10 s, counted in whole seconds and only while playing.
            if (p != null && isPlaying.value && now - saveSec.longValue >= 10) {
                saveSec.longValue = now
                // Each save uploads the whole UserData with the new position and the last-watched
                // path.
                save(scope, repo, ctx, ud.value.copy(positions = ud.value.positions + (p to pos.longValue), last = p), ud, syncing, msg)
            }
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) { Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            // Tapping the avatar opens an image picker.
            Box(Modifier.size(32.dp).clip(CircleShape).background(Color.DarkGray).clickable { picker.launch("image/*") }, Alignment.Center) {
                avatar.value?.let { Image(it.asImageBitmap(), "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } ?: Icon(Icons.Filled.Person, "头像")
            }
            Text(nick.value.ifEmpty { "我" }, Modifier.padding(8.dp).weight(1f))
            if (syncing.value) Sub("同步中")
            // Stored as "1" or "0", matching the default that load reads.
            TextButton({ autoNext.value = !autoNext.value; Prefs.set(ctx, "mediaAutoNext", if (autoNext.value) "1" else "0") }) {
                Text(if (autoNext.value) "连播开" else "连播关", color = SUB_WHITE)
            }
            IconButton({ refresh() }) { Icon(Icons.Filled.Refresh, "刷新") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            for (c in cats.value) {
                val pickCat = MediaFeedPickCategory(c, cat, videos, ud, feed, ver, index, pos, saveSec, holdFF, scale, ctx)
                // An empty category name is shown as "默认".
                FilterChip(c == cat.value, { pickCat() }, { Text(c.ifEmpty { "默认" }) }, Modifier.padding(4.dp))
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (tab.intValue == 0) {
                if (feed.value.isEmpty()) Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // An empty feed shows either the loading text or a retry button.
                    Text(if (loading.value) "加载中…" else "没有视频（NAS 的 media 文件夹里放视频，子文件夹为分类）")
                    if (!loading.value) TextButton({ load() }) { Text("重试") }
                } else {
                    // key(ver) makes a new pager state starting at index whenever ver changes; the
                    // page count is read from feed live.
                    val ps = key(ver.intValue) { rememberPagerState(index.intValue) { feed.value.size } }
                    // Publishes the pager state after composition so code outside the pager can
                    // reach it through pagerRef.
                    SideEffect { pagerRef.value = ps }
                    VerticalPager(ps, Modifier.fillMaxSize()) { page ->
                        val e = feed.value.getOrNull(page) ?: return@VerticalPager
                        val play = MediaFeedPlay(e, player, playing, ctx, meta, index, scope, feed, holdFF, repo, scale, msg, commentPath)
                        val fav = MediaFeedToggleFavorite(e, ud, scope, msg, syncing, repo, ctx, heart)
                        // Only the settled page starts playback, and only if it is not already
                        // playing, since play would otherwise toggle pause.
                        if (page == ps.settledPage) LaunchedEffect(e.path) { if (playing.value != e.path) play() }
                        // Only the playing page hosts the video surface.
                        val here = playing.value == e.path
                        Box(Modifier.fillMaxSize()
                            .transformable(rememberTransformableState { z, _, _ -> scale.value = (scale.value * z).coerceIn(1f, 4f) }, { false })
                            .pointerInput(e) {
                                // A double tap only adds a favourite, never removes one; an
                                // existing favourite just shows the heart. onPress waits for
                                // release, then ends the 2x hold.
                                detectTapGestures(onTap = { play() }, onDoubleTap = { if (e.path !in ud.value.favorites) fav() else heart.value = true },
                                    onLongPress = { holdFF.value = true }, onPress = { tryAwaitRelease(); holdFF.value = false })
                            }) {
                            // Until the video size is known the frame uses a 9:16 ratio; the pinch
                            // scale is applied in a graphics layer.
                            if (here) AndroidView({ TextureView(it).also(player::setVideoTextureView) },
                                Modifier.align(Alignment.Center).aspectRatio(if (aspect.value > 0) aspect.value else 9 / 16f)
                                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value })
                            if (here && heart.value) Icon(Icons.Filled.Favorite, null, Modifier.align(Alignment.Center).size(96.dp), Color.Red)
                            val faved = e.path in ud.value.favorites
                            Column(Modifier.align(Alignment.CenterEnd), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Unlike the double tap, this button also removes a favourite.
                                IconButton({ fav() }) { Icon(if (faved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "收藏", tint = if (faved) Color.Red else Color.White) }
                                TextButton({ commentPath.value = e.path }) { Text("评论${ud.value.comments[e.path].orEmpty().size}", color = Color.White) }
                                // The edit object is built and invoked in the same click.
                                IconButton({ MediaFeedOpenEditPanel(e, target, newName, nameErr, commentPath, holdFF, msg, dialog, loading)() }) {
                                    Icon(Icons.Filled.Edit, "编辑")
                                }
                            }
                            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(12.dp)) {
                                Text(displayTitleOf(e.name), fontSize = 18.sp)
                                if (here) {
                                    meta.value?.let { Sub(info(it)) }
                                    val d = dur.longValue
                                    // While dragging, the slider shows seekMs: with d=200000,
                                    // dragging to 0.25 sets 50000, and release seeks there and
                                    // resets it to -1.
                                    if (d > 0) Slider((if (seekMs.longValue >= 0) seekMs.longValue else pos.longValue).toFloat() / d,
                                        { seekMs.longValue = (it * d).toLong() }, onValueChangeFinished = { player.seekTo(seekMs.longValue); seekMs.longValue = -1 })
                                    Sub(hms(pos.longValue) + " / " + hms(d) + if (holdFF.value) "  2倍速" else "")
                                }
                                // The panel opens only on the page whose path equals commentPath.
                                if (commentPath.value == e.path) Column(Modifier.fillMaxWidth().heightIn(max = 260.dp).background(Color(0xCC000000))) {
                                    // weight(1f, false) lets the list shrink within the 260 dp
                                    // limit so the input row stays visible.
                                    Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState())) { ud.value.comments[e.path]?.forEach { Text(it, Modifier.padding(4.dp)) } }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        OutlinedTextField(comment.value, { comment.value = it }, Modifier.weight(1f), placeholder = { Text("说点什么") })
                                        IconButton({ send() }) { Icon(Icons.AutoMirrored.Filled.Send, "发送") }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (tab.intValue == 1) {
                // A favourite no longer in the list is still shown, built from its path.
                val favs = ud.value.favorites.map { findVideo(videos, it) ?: MediaEntry.of(it) }
                val fk = FavoritesItemKey({ (it as MediaEntry).path }, favs)
                LazyVerticalGrid(GridCells.Adaptive(160.dp)) {
                    // Each item's key is fk's result, or its index when that is null.
                    items(favs.size, { fk(it) ?: it }, FavoritesItemSpan({ _, _ -> GridItemSpan(1) }, favs), FavoritesItemContentType(FavoritesNoContentType, favs)) { i ->
                        val v = favs[i]
                        // Metadata is fetched only for visible cards with no cached entry.
                        LaunchedEffect(v.path) { if (v.path !in metas) loadVideoMeta(repo, ctx, v, userKey(ctx))?.let { metas[v.path] = it } }
                        Card(FavoritesTabJump(v, cat, videos, ud, feed, ver, index, tab, pos, saveSec, holdFF, scale, ctx), Modifier.padding(4.dp)) {
                            Text(displayTitleOf(v.name), Modifier.padding(8.dp))
                            // Shows size and date once meta is cached, else the category.
                            Text(metas[v.path]?.let { info(it) } ?: v.category, Modifier.padding(8.dp), fontSize = 12.sp)
                        }
                    }
                }
            } else {
                // Only videos that have at least one comment get a card.
                val groups = ud.value.comments.filterValues { it.isNotEmpty() }.map { CommentGroup(it.key, it.value) }
                LazyVerticalGrid(GridCells.Adaptive(160.dp)) {
                    // Each comment group spans a full grid line.
                    items(groups.size, CommentsTabItemKey({ (it as CommentGroup).path }, groups), CommentsTabItemSpan({ s, _ -> GridItemSpan(s!!.maxLineSpan) }, groups),
                        CommentsTabItemContentType(CommentsTabNoContentType, groups)) { i ->
                        val g = groups[i]
                        val v = findVideo(videos, g.path)
                        // A deleted video gets a card that does nothing on click and is marked
                        // "（已删除）".
                        Card(if (v != null) CommentsTabJump(g, videos, cat, ud, feed, ver, index, tab, pos, saveSec, holdFF, scale, ctx) else CommentsTabNoOp, Modifier.padding(4.dp)) {
                            Text(displayTitleOf(MediaEntry.of(g.path).name) + if (v == null) "（已删除）" else "", Modifier.padding(8.dp))
                            g.comments.forEach { Text(it, Modifier.padding(horizontal = 8.dp), fontSize = 13.sp) }
                            Spacer(Modifier.size(8.dp))
                        }
                    }
                }
            }
            // The overlay's empty tap handler catches taps so they do not reach the pager below.
            if (dialog.intValue != 0) Box(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { detectTapGestures { } }, Alignment.Center) {
                Card(Modifier.padding(24.dp), colors = CardDefaults.cardColors(Color(0xFF222222), Color.White)) { Column(Modifier.padding(16.dp)) {
                    Text(if (dialog.intValue == 1) "重命名" else "删除视频", fontSize = 18.sp)
                    if (dialog.intValue == 1) OutlinedTextField(newName.value, { newName.value = it }, singleLine = true) else MediaFeedDeleteWarning(target, videos)()
                    nameErr.value?.let { Text(it, color = Color.Red) }
                    Row {
                        // Switches the rename dialog to the delete confirmation.
                        if (dialog.intValue == 1) TextButton({ dialog.intValue = 2 }) { Text("删除") }
                        Spacer(Modifier.weight(1f))
                        // Cancel reuses back, which closes the dialog first because dialog is not
                        // 0.
                        TextButton({ back() }) { Text("取消") }
                        // Dialog 2 means delete; the button is disabled while an operation runs.
                        TextButton({ edit(dialog.intValue == 2)() }, enabled = !loading.value) { Text(if (dialog.intValue == 1) "确定" else "确认删除", color = if (dialog.intValue == 1) Color.Unspecified else Color.Red) }
                    }
                } }
            }
        }
        msg.value?.let { Text(it, Modifier.padding(8.dp), color = SUB_WHITE, fontSize = 13.sp) }
        TabRow(tab.intValue, containerColor = Color.Black, contentColor = Color.White) {
            // Tab indices 0, 1 and 2 select the video, favourites and comments branches above.
            listOf("视频", "收藏", "评论").forEachIndexed { i, t -> Tab(tab.intValue == i, { tab.intValue = i }, text = { Text(t) }) }
        }
    } }
}
