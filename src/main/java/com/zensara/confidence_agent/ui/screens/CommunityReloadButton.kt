package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zensara.confidence_agent.data.remote.CommunityApiClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Button content that reloads the selected post, its image scope and its comments.
internal class CommunityReloadButton(
    private val scope: CoroutineScope,
    private val selected: androidx.compose.runtime.MutableState<JSONObject?>,
    private val api: CommunityApiClient,
    private val imageScope: androidx.compose.runtime.MutableState<String>,
    private val imageRevision: androidx.compose.runtime.MutableIntState,
    private val detailReady: androidx.compose.runtime.MutableState<Boolean>,
    private val comments: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val commentCursor: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Skips only when the low bits of itemSlot report no change and the composer allows skipping;
     * otherwise the button is emitted again.
     */
    override fun invoke(item: LazyItemScope, composer: Composer, itemSlot: Int) {
        sourceInformation(composer, "C379@24953L283,379@24928L328:CommunityScreen.kt#sc5rh6")
        val unchanged = (itemSlot and 0x11) == 16
        if (unchanged && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1910061901, itemSlot, -1, "com.zensara.confidence_agent.ui.screens.CommunityScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:379)")
            }

            composer.startReplaceGroup(-1301450504)
            sourceInformation(composer, "CC(remember):CommunityScreen.kt#9igjgp")
            val key = scope
            val invalid = composer.changedInstance(key)
            val remembered = composer.rememberedValue()
            // The click lambda is rebuilt only when the scope instance changes or nothing is
            // remembered yet. Otherwise the lambda from an earlier composition is reused, along
            // with the states it captured.
            val onClick = if (invalid || remembered === Composer.Empty) {
                val reload: Function0<Unit> = {
                    val refresh = suspend {
                        // With no post selected, the reload ends here and sends no request.
                        val cached = selected.value ?: return@suspend
                        // getString throws JSONException when the cached post has no "id".
                        val response = api.request("GET", "/posts/${cached.getString("id")}")
                        // The post is replaced before the image scope and revision change, so the
                        // new values are read together with the fresh post.
                        selected.value = response
                        imageScope.value = api.imageCacheScope
                        // Bumping the revision gives readers a new value even when the cache scope
                        // string is unchanged.
                        imageRevision.intValue = imageRevision.intValue + 1
                        detailReady.value = true
                        // Comments load last, after selected holds the refreshed post.
                        loadComments(api, selected, comments, commentCursor)
                    }
                    run(scope, busy, notice, refresh)
                }
                composer.updateRememberedValue(reload)
                reload
            } else {
                remembered
            } as Function0<Unit>
            composer.endReplaceGroup()
            OutlinedButton(onClick, null, false, null, null, null, null, null, null, `ComposableSingletons$CommunityScreenKt`.`lambda-50`, composer, 805306368, 510)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
