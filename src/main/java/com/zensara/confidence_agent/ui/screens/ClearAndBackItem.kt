/*
 * Adds a list item whose button wipes every stored preference, then calls onBack; the button is
 * disabled while busy is true.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun LazyListScope.ClearAndBackItem(
    preferences: SharedPreferences,
    onBack: () -> Unit,
    busy: MutableState<Boolean>
) {
    item {
        // Keyed on preferences and onBack, so the click lambda is rebuilt only when either of them
        // changes.
        val onRequestBack =
            remember(preferences, onBack) {
                {
                    preferences
                        .edit()
                        .clear()
                        .apply()
                    onBack()
                }
            }
        TextButton(
            onClick = onRequestBack, enabled = !busy.value
        ) {
            Text("清除反馈草稿并返回")
        }
    }
}
