/*
 * Lets the user add a reminder from a text and a time typed as yyyy-MM-dd HH:mm, lists the plans
 * held by ReminderScheduler and deletes them. The screen keeps its own copy of the plan list. It
 * reloads that copy from ReminderScheduler after each successful add and each removal, so the
 * shown list changes only on those actions.
 */
package com.rennono.nasagant.ui.push

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.push.ReminderScheduler
import com.rennono.nasagant.ui.web.TitleBar
import java.text.SimpleDateFormat
import java.util.Locale

/** 提醒计划（服务 18）：填内容与时间添加，列出，删除；到时发通知。 */
@Composable
fun ReminderPlanScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var text by remember { mutableStateOf("") }
    // The time field starts one hour ahead, since 3600_000 ms is 60 minutes. At 10:15 it reads
    // 11:15 the same day, and at 23:30 it reads 00:30 the next day.
    var time by remember { mutableStateOf(fmtTime(System.currentTimeMillis() + 3600_000)) }
    // This is read once when the screen enters composition. Later changes come only from the
    // reassignments below.
    var plans by remember { mutableStateOf(ReminderScheduler.plans(ctx)) }
    Column(Modifier.fillMaxSize()) {
        TitleBar("提醒计划", onBack)
        Column(Modifier.padding(16.dp, 0.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("提醒内容") })
            OutlinedTextField(time, { time = it }, Modifier.fillMaxWidth(), label = { Text("提醒时间 yyyy-MM-dd HH:mm") })
            Button(onClick = {
                val t = try {
                    // With isLenient false, out-of-range fields such as month 13 or 25:00 are
                    // rejected instead of rolled over. Unparseable text throws and is caught as
                    // null.
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }.parse(time.trim())?.time
                } catch (_: Exception) { null }
                val err = if (t == null) "时间格式应为 yyyy-MM-dd HH:mm" else ReminderScheduler.add(ctx, text, t)
                if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show()
                else { text = ""; plans = ReminderScheduler.plans(ctx) }
            }, Modifier.padding(vertical = 8.dp)) { Text("添加提醒") }
        }
        if (plans.isEmpty()) Text("暂无提醒", Modifier.padding(16.dp))
        LazyColumn {
            // Keying rows by plan id keeps each row tied to its plan when the list is replaced
            // after a change.
            items(plans, key = { it.id }) { p ->
                Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(p.text); Text(fmtTime(p.time)) }
                    // The plan is removed in ReminderScheduler first, and the list is then read
                    // back, so the row disappears only through that reload.
                    TextButton({ ReminderScheduler.remove(ctx, p.id); plans = ReminderScheduler.plans(ctx) }) { Text("删除") }
                }
            }
        }
    }
}
