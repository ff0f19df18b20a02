/*
 * Adds a list item with a data-use notice and a checkbox that writes straight into the shared
 * consent state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zensara.confidence_agent.ui.theme.InkMuted

internal fun LazyListScope.ConsentItem(
    locked: Boolean,
    consent: MutableState<Boolean>
) {
    item {
        Text(
            "回答将发送到项目云端，关联你的云测设备编号，用于产品改进及不含设备编号的比赛汇总。这不是完全匿名问卷。附带问卷版本、应用版本及服务器提交时间，不自动附带聊天、记录原文或截图。你可通过“删除全部数据”删除已提交问卷。",
            color = InkMuted
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While locked is true the checkbox ignores taps, so consent keeps the value it
            // already had.
            Checkbox(
                checked = consent.value,
                onCheckedChange = { consent.value = it },
                enabled = !locked
            )
            // weight(1f) gives the label the row's leftover width, so long text wraps instead of
            // pushing the checkbox off.
            Text("我同意发送本次回答，用于上述用途。", Modifier.weight(1f))
        }
    }
}
