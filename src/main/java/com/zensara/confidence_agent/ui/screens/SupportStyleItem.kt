/*
 * Draws one lazy-list row as a profile field that reads and writes the caller's supportStyle
 * state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SupportStyleItem(private val supportStyle: MutableState<String>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Writing to the state triggers recomposition with the new text.
    ProfileField("喜欢的陪伴", supportStyle.value, false) { supportStyle.value = it }
  }
}
