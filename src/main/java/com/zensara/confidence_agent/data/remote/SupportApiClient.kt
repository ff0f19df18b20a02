/*
 * Loads a device's support circle through the wellbeing API's contacts call and turns each entry
 * of the reply's people array into a SupportPerson.
 */
package com.zensara.confidence_agent.data.remote

import org.json.JSONObject

/** The trusted people of the support circle. */
class SupportApiClient {
    /**
     * A missing people array gives an empty range, so the !! inside map never runs in that case.
     */
    suspend fun people(device: String): List<SupportPerson> =
        WellbeingApiClient().request("contacts", device).optJSONArray("people").let { array ->
            (0 until (array?.length() ?: 0)).map { parse(array!!.getJSONObject(it)) }
        }

    /**
     * An absent or JSON-null contact_id or enrollment_token becomes null, and kind falls back to
     * family.
     */
    private fun parse(json: JSONObject) = SupportPerson(
        id = json.getLong("id"),
        name = json.optString("name"),
        relationship = json.optString("relationship"),
        kind = json.optString("kind", "family"),
        scenarios = json.optJSONArray("scenarios")?.let { a -> (0 until a.length()).map(a::optString) }.orEmpty(),
        phone = json.optString("phone"),
        contactId = if (json.isNull("contact_id")) null else json.optLong("contact_id"),
        emergencyEnabled = json.optBoolean("emergency_enabled"),
        needsConsentUpdate = json.optBoolean("needs_consent_update"),
        enrollmentToken = if (json.isNull("enrollment_token")) null else json.optString("enrollment_token"),
    )
}
