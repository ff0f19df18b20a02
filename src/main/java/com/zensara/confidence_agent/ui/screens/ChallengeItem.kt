/*
 * Draws one lazy-list row as a profile field whose text comes from state owned by the caller.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChallengeItem(private val challenge: MutableState<String>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Each edit goes into challenge, so the caller sees it.
    ProfileField("想慢慢改变", challenge.value, false) { challenge.value = it }
  }
}
