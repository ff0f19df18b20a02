/*
 * Asks the API to dismiss the given alert by its id and returns the API's resulting alert.
 */
package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient

suspend fun dismissAlert(
    api: StressApiClient,
    deviceId: String,
    alert: StressAlertDetail
): StressAlertDetail {
    return api.dismiss(deviceId, alert.id)
}
