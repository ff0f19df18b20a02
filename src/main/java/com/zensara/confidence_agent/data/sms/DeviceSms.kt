package com.zensara.confidence_agent.data.sms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/** No-op dispatcher: launches an empty effect keyed on the current lifecycle. */
@Composable
fun DeviceSmsDispatcher() {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so the effect is cancelled and relaunched whenever the lifecycle owner
    // changes.
    LaunchedEffect(lifecycle) {
        lifecycle
        context
    }
}
