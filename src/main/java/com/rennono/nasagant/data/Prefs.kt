package com.rennono.nasagant.data

import android.content.Context

/** 应用设置（SharedPreferences）。 */
object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String, default: String): String = sp(ctx).getString(key, default) ?: default

    fun set(ctx: Context, key: String, value: String) = sp(ctx).edit().putString(key, value).apply()

    /** 用户设置的 NAS 地址（未设置时为空）。 */
    fun serverUrl(ctx: Context): String = get(ctx, "serverUrl", "")

    /** 门户（portal）根地址；测试与本机运行指向 127.0.0.1。 */
    fun portalBase(ctx: Context): String = get(ctx, "portalBase", "http://portal.example").trimEnd('/')

    /** NAS 根地址：补全 scheme，去掉结尾的 /。 */
    fun nasBase(base: String): String {
        val b = base.trim().trimEnd('/')
        return if (b.isEmpty() || b.contains("://")) b else "http://$b"
    }

    /** 隐藏服务列表统一存成 "5,8"：旧的写法（"[5, 8]"、"5;8"、重复项）改写过来。 */
    fun migrateUnifiedServiceIds(ctx: Context) =
        set(ctx, "hiddenIds", Regex("\\d+").findAll(get(ctx, "hiddenIds", "")).mapNotNull { it.value.toIntOrNull() }.distinct().joinToString(","))

    /** 隐藏列表里已不存在的服务 id 丢掉。 */
    fun migrateHiddenIds(ctx: Context) =
        set(ctx, "hiddenIds", Services.hiddenIds(ctx).filter { Services.byId(it) != null }.joinToString(","))
}
