package com.zensara.confidence_agent.data.repository

import org.json.JSONArray
import org.json.JSONObject

/** The strings of a JSON array; a missing array gives an empty list. */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** The objects of a JSON array; a missing array gives an empty list. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
