/*
 * Starts the app by loading the server address and the saved cloud credential, then hands the app
 * a pending tab taken from the launch intent. The tab lives in Compose state, so a later intent
 * sent to the running activity changes it and the UI recomposes. The app clears it through the
 * consumed callback once it has switched.
 */
package com.zensara.confidence_agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.remote.CloudAccess
import com.zensara.confidence_agent.ui.ConfidenceAgentApp
import com.zensara.confidence_agent.ui.ExternalDestination
import com.zensara.confidence_agent.ui.theme.ConfidenceAgentTheme

class MainActivity : ComponentActivity() {
    // The tab a launch intent (e.g. a widget) asks for, until the app has jumped there.
    private val externalDestination = mutableStateOf<ExternalDestination?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores are set up before setContent, so their saved values are already loaded when
        // the first screen composes.
        ServerEndpoint.init(this)
        CloudAccess.init(this)
        // A recreated activity has already handled its launch intent.
        if (savedInstanceState == null) externalDestination.value = ExternalDestination.fromIntent(intent)
        setContent {
            ConfidenceAgentTheme {
                ConfidenceAgentApp(
                    externalDestination = externalDestination.value,
                    onExternalDestinationConsumed = { externalDestination.value = null },
                    onExitRequest = { finish() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one. An intent with no destination leaves
        // any pending tab in place.
        setIntent(intent)
        ExternalDestination.fromIntent(intent)?.let { externalDestination.value = it }
    }
}
