/*
 * Describes one support person by name, relationship, kind and scenario list; the phone, contact
 * id, emergency and consent flags, and enrollment token all have defaults, so callers may omit
 * them.
 */
package com.zensara.confidence_agent.data.remote

data class SupportPerson(
    val id: Long,
    val name: String,
    val relationship: String,
    val kind: String,
    val scenarios: List<String>,
    val phone: String = "",
    val contactId: Long? = null,
    val emergencyEnabled: Boolean = false,
    val needsConsentUpdate: Boolean = false,
    val enrollmentToken: String? = null
)
