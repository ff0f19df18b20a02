/*
 * Draws one lazy-list row as a profile field bound to the caller's supporters text state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SupportersItem(private val supporters: MutableState<String>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Edits replace supporters.value, which the caller owns.
    ProfileField("支持我的人", supporters.value, false) { supporters.value = it }
  }
}
