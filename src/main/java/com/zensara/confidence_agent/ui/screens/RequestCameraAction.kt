/*
 * Wraps requestCamera as a no-argument function object, so a camera request can be passed wherever
 * a () -> Unit callback is expected.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class RequestCameraAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
) : () -> Unit {
    /**
     * Each call forwards the same four captured references, and nothing is cached between calls.
     */
    override fun invoke() {
        requestCamera(context, cameraPermission, takePhoto, pendingCameraUri)
    }
}
