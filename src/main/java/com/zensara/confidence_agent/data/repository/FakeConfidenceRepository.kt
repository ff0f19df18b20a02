/*
 * Supplies the fixed rows of the settings list, each with a title, a subtitle and a drawable.
 */
package com.zensara.confidence_agent.data.repository

import androidx.annotation.DrawableRes
import com.zensara.confidence_agent.R

data class SettingItem(
    val title: String,
    val subtitle: String,
    @DrawableRes val iconRes: Int
)

/**
 * Being an object, the list is built once on first access and then shared.
 */
object FakeConfidenceRepository {
    val settings = listOf(
        SettingItem("记忆中心", "查看和修改我记住的你", R.drawable.ic_settings_memory),
        SettingItem("支持圈", "管理可信联系人", R.drawable.ic_settings_support),
        SettingItem("隐私与权限", "桌面小组件与展示内容", R.drawable.ic_settings_privacy),
        SettingItem("数据导出", "导出、删除与示例数据", R.drawable.ic_settings_export),
        SettingItem("评价与建议", "告诉我们你的使用感受", R.drawable.ic_settings_feedback),
        SettingItem("帮助与求助资源", "服务地址与求助热线", R.drawable.ic_settings_help)
    )
}
