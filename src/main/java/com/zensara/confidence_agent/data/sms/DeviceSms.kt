package com.zensara.confidence_agent.data.sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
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

/** Whether this phone can send the safety SMS itself; sending stays with the (no-op) dispatcher above. */
object DeviceSms {
    /** null when ready; otherwise "sms_sdk", "sms_service" or "sms_permission". */
    fun readiness(context: Context): String? = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> "sms_sdk"
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING) -> "sms_service"
        !hasPermission(context) -> "sms_permission"
        else -> null
    }

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /** The last send failure the dispatcher recorded, if any. */
    fun lastError(context: Context): String? =
        context.getSharedPreferences("device_sms", Context.MODE_PRIVATE).getString("last_error", null)
}
