/*
 * Draws the home chat screen from HomeViewModel's state. The screen is a lazy list of five fixed
 * leading items (greeting, daily wellbeing card, stress alert, check-in and evidence), then one
 * item per visible message, then the sending bubble, the latest-item content and the support
 * suggestion card, with the input row below the list. Effects keyed on state drive the scrolling.
 * New messages bring the end of the chat into view, while a requested source message is scrolled
 * to and outlined, and triggers a single full-history load when it is missing. Picked images are
 * read whole into a PendingChatImage, which the ViewModel holds until send().
 */
package com.zensara.confidence_agent.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.model.ChatMessage
import com.zensara.confidence_agent.data.repository.SupportSuggestion
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.SagePale
import com.zensara.confidence_agent.ui.theme.TerracottaPale

// Cards above the chat, each one lazy item (possibly empty) so message indexes stay fixed.
private const val LEADING_ITEMS = 5

@Composable
fun HomeScreen(
    contentPadding: PaddingValues,
    viewModel: HomeViewModel,
    userName: String,
    onAskVoice: () -> Unit,
    onOpenStressReport: (Long) -> Unit,
    onOpenWellbeing: () -> Unit,
    onOpenRecord: (Long) -> Unit,
    sourceMessageId: Long?,
    onSourceMessageConsumed: () -> Unit,
) {
    val state = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Keyed on the evidence list, so each new set of evidence starts collapsed.
    val evidenceExpanded = remember(state.value.lastEvidence) { mutableStateOf(false) }
    // The id of the message being looked at: it is scrolled to and outlined, and it holds back the
    // auto-scroll to the end until a send clears it.
    val requestedSourceId = remember { mutableStateOf<Long?>(null) }
    // The id that already triggered a full-history load, so a message still missing after that
    // load does not trigger another.
    var fullHistoryFor by remember { mutableStateOf<Long?>(null) }
    // Two pages, matching supportPageContent: page 0 holds the step and the message, and page 1
    // holds the feedback.
    val supportPagerState = rememberPagerState(pageCount = { 2 })
    // The support card's form fields live here, above the pager, so typed text survives moving
    // between its two pages; the effect below resets them for each suggestion.
    val editableSupportMessage = remember { mutableStateOf("") }
    val effortText = remember { mutableStateOf("") }
    val helpText = remember { mutableStateOf("") }
    val feedbackChoice = remember { mutableStateOf("") }
    val messages = state.value.messages
    val suggestion = state.value.supportSuggestion

    // A new suggestion starts on its first page with its own message and an empty feedback form.
    LaunchedEffect(suggestion) {
        editableSupportMessage.value = suggestion?.message.orEmpty()
        effortText.value = ""
        helpText.value = ""
        feedbackChoice.value = ""
        supportPagerState.scrollToPage(0)
    }
    // A message opened from elsewhere (memory, growth) becomes the requested source here.
    LaunchedEffect(sourceMessageId) {
        if (sourceMessageId != null) {
            requestedSourceId.value = sourceMessageId
            // Tells the caller the id has been taken over; from here on only requestedSourceId
            // holds it.
            onSourceMessageConsumed()
        }
    }
    // New messages after the first load bring the end of the chat into view.
    var seenMessages by remember { mutableStateOf(0) }
    // Becomes true at the first send and stays true, so a chat that started empty still scrolls
    // once the user has sent from this screen.
    var sentHere by remember { mutableStateOf(false) }
    // Runs when the message count changes or when a send starts or ends.
    LaunchedEffect(messages.size, state.value.sendingMessage) {
        val sending = state.value.sendingMessage != null
        // Sending a message ends the look at an earlier source.
        if (sending) requestedSourceId.value = null
        sentHere = sentHere || sending
        // The first load (seenMessages still 0, nothing sent) does not scroll, and nothing scrolls
        // while a source message is requested. For example, 3 messages sit at indexes 5 to 7: when
        // not sending the list scrolls to 7, the newest message, and while sending it scrolls to
        // 8, the item holding the sending bubble.
        if ((seenMessages > 0 || sentHere) && requestedSourceId.value == null) {
            // The sending bubble while it is on its way, then the newest message (the reply).
            listState.animateScrollToItem(LEADING_ITEMS + messages.size - if (sending) 0 else 1)
        }
        // Recorded after the check, so the first emission only sets the baseline.
        seenMessages = messages.size
    }
    // Scrolls to the requested message; one it can't find triggers a single full-history load.
    LaunchedEffect(requestedSourceId.value, messages) {
        val id = requestedSourceId.value ?: return@LaunchedEffect
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0) {
            listState.animateScrollToItem(LEADING_ITEMS + index)
        } else if (fullHistoryFor != id) {
            // Set before the load starts, so a recomposition during the load does not start a
            // second one.
            fullHistoryFor = id
            viewModel.refreshHistory(true)
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // A null stream throws at !!, and like any read error it ends in the failure toast.
            // The whole file is read into memory, and a missing name or type falls back to a fixed
            // file name and JPEG.
            runCatching { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                .onSuccess { bytes ->
                    viewModel.choosePendingImage(
                        PendingChatImage(uri.lastPathSegment ?: "image.jpg", resolver.getType(uri) ?: "image/jpeg", bytes)
                    )
                }
                .onFailure { Toast.makeText(context, "图片读取失败了", Toast.LENGTH_SHORT).show() }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("你好，$userName", style = MaterialTheme.typography.headlineSmall)
                        Text("想聊什么都可以和小鸭说。", color = InkMuted)
                    }
                    OutlinedButton(onClick = onAskVoice, shape = appButtonShape) { Text("语音聊天") }
                }
            }
            item { DailyWellbeingCard(refreshKey = Unit, onOpen = onOpenWellbeing) }
            item {
                // Draws nothing when there is no alert; the button marks the alert viewed before
                // opening its report.
                state.value.stressAlert?.let { alert ->
                    WarmCard(containerColor = TerracottaPale) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SectionHeading(alert.title)
                            Text(alert.prompt, style = MaterialTheme.typography.bodyMedium)
                            Button(
                                onClick = {
                                    viewModel.markStressReportViewed(alert)
                                    onOpenStressReport(alert.id)
                                },
                                shape = appButtonShape,
                                colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                            ) { Text("查看压力报告") }
                        }
                    }
                }
            }
            item {
                // Shown while there is a check-in to answer or an acknowledgement of one already
                // answered.
                if (state.value.proactiveCheckIn != null || state.value.checkInAcknowledgement != null) {
                    WarmCard(containerColor = SagePale) { HomeCheckInContent(state, viewModel) }
                }
            }
            item {
                if (state.value.lastEvidence.isNotEmpty()) {
                    WarmCard {
                        // Shares requestedSourceId with the evidence content; it is the same state
                        // the scroll effect above watches.
                        HomeEvidenceContent(evidenceExpanded, state, viewModel, requestedSourceId, onOpenRecord)()
                    }
                }
            }
            // One item per visible message, in list order, right after the five leading items. A
            // message without an id is never highlighted, even when no source is requested and
            // both values are null.
            items(messages) { message ->
                ChatBubble(message, highlighted = message.id != null && message.id == requestedSourceId.value)
            }
            // Always present after the messages, so its index, LEADING_ITEMS plus messages.size,
            // is the scroll target while sending.
            item {
                state.value.sendingMessage?.let {
                    Column(horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxWidth()) {
                        // The text being sent is drawn as a temporary user bubble; it has no id,
                        // so it never matches a requested source.
                        ChatBubble(ChatMessage(text = it, fromUser = true), highlighted = false)
                        Text("发送中…", color = InkMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (state.value.usingMockResponse) {
                    Text("小鸭这次用的是示例回复。", color = InkMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            item { HomeScreenLatestItem(state, viewModel) }
            item {
                // Shown only while the ViewModel holds a suggestion; a new suggestion resets the
                // form through the effect above.
                if (suggestion != null) {
                    WarmCard {
                        HomeWarmCardContent(
                            this, state, supportPagerState, viewModel, editableSupportMessage,
                            context, effortText, helpText, feedbackChoice,
                        )
                    }
                }
            }
        }
        val current = state.value
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // The latest request error from sending, check-ins or support shows above the input.
            current.requestError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            current.pendingImage?.let { image ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已选图片：${image.fileName}", color = InkMuted, modifier = Modifier.weight(1f))
                    // Removing the image passes null, which clears the pending image in the state.
                    TextButton(onClick = { viewModel.choosePendingImage(null) }) { Text("移除") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Picking is disabled while sending, because send() has already taken the pending
                // image.
                IconButton(onClick = { picker.launch("image/*") }, enabled = !current.isSending) {
                    Icon(Icons.Filled.Image, contentDescription = "选择图片")
                }
                OutlinedTextField(
                    value = current.pendingMessage,
                    onValueChange = viewModel::updatePendingMessage,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (current.pendingImage != null) "说说这张图…" else "和小鸭说说…") },
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                )
                // The spinner replaces the send button for the whole send.
                if (current.isSending) {
                    CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp), color = SageDark, strokeWidth = 2.dp)
                } else {
                    // Enabled under the same rule as send()'s own guard: text that isn't blank, or
                    // a picked image.
                    IconButton(
                        onClick = viewModel::send,
                        enabled = current.pendingMessage.isNotBlank() || current.pendingImage != null,
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
                }
            }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage, highlighted: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.fromUser) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (message.fromUser) SagePale else MaterialTheme.colorScheme.surface,
            border = if (highlighted) BorderStroke(2.dp, SageDark) else null,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The bitmap is decoded once per path and kept across recompositions. A file that
                // fails to decode yields null, and the bubble then shows only its text.
                message.imagePath?.let { path ->
                    val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = "聊天图片",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(12.dp)),
                        )
                    }
                }
                // A blank text, as in an image-only message, draws no text.
                if (message.text.isNotBlank()) Text(message.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** Page 0: the current small step and the message to send; page 1: how it went. */
@Composable
internal fun supportPageContent(
    page: Int,
    supportSuggestion: SupportSuggestion,
    editableSupportMessage: MutableState<String>,
    context: Context,
    state: State<HomeUiState>,
    viewModel: HomeViewModel,
    effortText: MutableState<String>,
    helpText: MutableState<String>,
    feedbackChoice: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (page == 0) {
            // getOrNull shows nothing when supportStep is past the last step or the suggestion has
            // no steps.
            supportSuggestion.steps.getOrNull(state.value.supportStep)?.let {
                Text("下一步：$it", style = MaterialTheme.typography.bodyLarge)
            }
            Text("可以找${supportSuggestion.supporterName}说说：${supportSuggestion.reason}", color = InkMuted)
            // Edits stay in this screen's state; only the copy button below uses them.
            OutlinedTextField(editableSupportMessage.value, { editableSupportMessage.value = it }, Modifier.fillMaxWidth(), label = { Text("想说的话") })
            // Copies the current, possibly edited text rather than the suggestion's original
            // message.
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("support", editableSupportMessage.value))
                    Toast.makeText(context, "已复制，可以发给${supportSuggestion.supporterName}", Toast.LENGTH_SHORT).show()
                },
                shape = appButtonShape,
            ) { Text("复制这段话") }
        } else {
            Text("试过之后，感觉怎么样？", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three fixed outcomes; the label of the chosen chip is the outcome string sent
                // with the feedback.
                listOf("有帮助", "还好", "没发出去").forEach { choice ->
                    FilterChip(
                        selected = feedbackChoice.value == choice,
                        onClick = { feedbackChoice.value = choice },
                        label = { Text(choice) },
                    )
                }
            }
            // Pairs each optional text state with its label to draw the two fields.
            listOf(effortText to "我自己做了什么（可不填）", helpText to "得到了什么支持（可不填）").forEach { (text, label) ->
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
            }
            // After a save, shows the outcome held by the returned record.
            state.value.supportFeedback?.let { Text("已记下：${it.outcome}", color = SageDark) }
            // Needs a chosen outcome, and stays disabled while a support request or a save is in
            // progress.
            Button(
                onClick = { viewModel.submitSupportFeedback(feedbackChoice.value, effortText.value, helpText.value) },
                enabled = feedbackChoice.value.isNotBlank() && !state.value.supportLoading,
                shape = appButtonShape,
                colors = ButtonDefaults.buttonColors(containerColor = SageDark),
            ) { Text("记下这次反馈") }
        }
    }
}
