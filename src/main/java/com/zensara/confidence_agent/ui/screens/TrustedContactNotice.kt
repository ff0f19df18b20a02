/*
 * Renders one trusted-contact notice inside a column: a label, the notice's creation time, and,
 * when the notice has a non-blank message, a button that shows or hides it. The caller holds which
 * notice is expanded and passes it in as expandedNoticeId.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.zensara.confidence_agent.ui.theme.InkMuted
import org.json.JSONObject

@Composable
internal fun ColumnScope.TrustedContactNotice(
    label: String,
    notice: JSONObject,
    id: Long,
    expandedNoticeId: Long?,
    onExpandedNoticeIdChange: (Long?) -> Unit
) {
    Text(label, style = MaterialTheme.typography.titleMedium)
    Text(noticeTime(notice.optString("created_at")), color = InkMuted, style = MaterialTheme.typography.bodyMedium)
    // optString returns the literal "null" for JSON null values
    val message = notice.optString("message").takeUnless { it == "null" } ?: ""
    if (message.isNotBlank()) {
        // Tapping the expanded notice reports null, which collapses it. Tapping any other notice
        // reports its own id, so at most one message shows at a time.
        TextButton(onClick = { onExpandedNoticeIdChange(if (expandedNoticeId == id) null else id) }) {
            Text(
                if (expandedNoticeId == id) {
                    "Tap to hide message"
                } else {
                    "Tap to view message"
                }
            )
        }
        if (expandedNoticeId == id) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
