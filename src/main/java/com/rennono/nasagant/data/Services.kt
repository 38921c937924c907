package com.rennono.nasagant.data

import android.content.Context
import android.net.Uri

/** 首页服务：id 与名称（路由见 AppNavHomeRoute / ServiceScreen）。 */
object Services {
    class Service(val id: Int, val label: String)

    /** 首页顺序：NAS 页面在前，本机工具在后。 */
    val all = listOf(
        2 to "NAS首页", 5 to "NAS导航", 19 to "离线下载", 7 to "测速", 20 to "聊天", 22 to "发帖", 21 to "调试",
        30 to "短视频", 14 to "Jellyfin", 33 to "投屏推送", 1 to "文件共享", 13 to "扫一扫", 24 to "消息",
        18 to "提醒计划", 29 to "TOTP 动态口令", 8 to "时钟", 32 to "离线缓存", 34 to "工具箱", 31 to "加班统计",
        23 to "小游戏", 4 to "公网IP", 10 to "设备信息", 12 to "设置",
    ).map { Service(it.first, it.second) }

    fun byId(id: Int): Service? = all.find { it.id == id }

    /** 只有纯网页服务有 URL：8 是本地全屏时钟页（显示时屏幕常亮）；其余为 null。 */
    fun targetUrl(id: Int, base: String): String? = if (id != 8) null else "data:text/html;charset=utf-8," + Uri.encode(
        "<body style='margin:0;height:100vh;display:flex;align-items:center;justify-content:center;background:#000;color:#fff;font:18vw monospace'>" +
            "<b id=t></b><script>setInterval(function(){t.textContent=new Date().toTimeString().slice(0,8)},500)</script>")

    /** 首页隐藏的服务 id（Prefs "hiddenIds"，形如 "5,8"）。 */
    fun hiddenIds(ctx: Context): List<Int> = Prefs.get(ctx, "hiddenIds", "").split(',').mapNotNull { it.trim().toIntOrNull() }
}
