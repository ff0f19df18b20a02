/*
 * Dismisses a pending delete by clearing the shared deleting state, without sending any request.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun CancelButton(deleting: MutableState<ReportTarget?>) { TextButton({ deleting.value = null }) { Text("Cancel") } }
