/*
 * Records overtime entries, each a date string and an hour count, in a state list. The list is
 * loaded from Prefs as a JSON array of two-element arrays and written back in full after every add
 * or delete. Input is validated, entries are kept newest first, and the screen shows the overall
 * total and the current month's total.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.web.TitleBar
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rounds to two decimals, then drops trailing zeros and a bare point: 1.50 gives 1.5 and 2.00
 * gives 2. Locale.US keeps the decimal separator a point, so the trim works.
 */
private fun fmt(h: Double) = "%.2f".format(Locale.US, h).trimEnd('0').trimEnd('.')

/** 加班统计(service=31)：记录日期与时长，显示合计与本月合计；记录存于 Prefs "otEntries"（JSON）。 */
@Composable
fun OtStatsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Parsing is non-lenient, so an out-of-range month or day fails instead of rolling over.
    val df = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false } }
    // 每条为 日期 to 小时，按日期倒序
    val entries = remember {
        val a = JSONArray(Prefs.get(ctx, "otEntries", "[]"))
        mutableStateListOf<Pair<String, Double>>().apply { for (i in 0 until a.length()) a.getJSONArray(i).let { add(it.getString(0) to it.getDouble(1)) } }
    }
    fun save() = Prefs.set(ctx, "otEntries", JSONArray(entries.map { JSONArray().put(it.first).put(it.second) }).toString())
    var date by remember { mutableStateOf(df.format(Date())) }
    var hours by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val month = df.format(Date()).take(7)
    Column(Modifier.padding(8.dp)) {
        TitleBar("加班统计", onBack)
        OutlinedTextField(date, { date = it }, label = { Text("日期（yyyy-MM-dd）") })
        OutlinedTextField(hours, { hours = it }, label = { Text("时长（小时）") })
        Button({
            val h = hours.toDoubleOrNull()
            // Parsing and then formatting stores the date in the pattern's own form, which the
            // string sort and the month prefix rely on. A parse failure becomes null.
            val d = runCatching { df.format(df.parse(date.trim())!!) }.getOrNull()
            // Hours must lie in (0, 24]: 0 is rejected and 24 is accepted.
            if (d == null || h == null || h <= 0 || h > 24) error = "请输入有效的日期和 0~24 的小时数"
            else { error = ""; hours = ""; entries.add(d to h); entries.sortByDescending { it.first }; save() }
        }) { Text("添加") }
        if (error.isNotEmpty()) Text(error)
        // The month total is a prefix match on yyyy-MM taken from today's date.
        Text("合计 ${fmt(entries.sumOf { it.second })} 小时，本月 ${fmt(entries.filter { it.first.startsWith(month) }.sumOf { it.second })} 小时", Modifier.padding(8.dp))
        LazyColumn {
            items(entries.toList()) { e ->
                Row {
                    Text("${e.first}　${fmt(e.second)} 小时", Modifier.weight(1f))
                    // remove drops the first equal pair, so of two identical entries only one
                    // goes.
                    TextButton({ entries.remove(e); save() }) { Text("删除") }
                }
            }
        }
    }
}
