/*
 * Lays out the body of one comment card: the author block, the comment text, and a row that pairs
 * the formatted creation time with a menu button. The button passes the row and the shared menu
 * state to communityRowMenuOpen, and it is disabled while busy is true.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Card content for one comment: author, text, creation time and a button that opens the report menu.
 */
@Composable
internal fun ColumnScope.CommunityRowContent(
    row: JSONObject,
    busy: MutableState<Boolean>,
    menu: MutableState<ReportTarget?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // getJSONObject throws a JSONException if "author" is missing or is not an object, while
        // the optString reads below fall back to a default instead of throwing.
        CommunityAuthor(row.getJSONObject("author"))
        Text(row.optString("content"))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = cloudTime(row.optString("created_at")),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                onClick = remember(row) {
                    {
                        communityRowMenuOpen(row, menu)
                    }
                },
                enabled = !busy.value
            ) {
                RowMenuLabel()
            }
        }
    }
}
