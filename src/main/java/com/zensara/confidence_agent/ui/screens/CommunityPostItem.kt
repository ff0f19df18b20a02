package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Shows the selected post as a card with like and report actions.
internal class CommunityPostItem(
    private val post: JSONObject,
    private val api: CommunityApiClient,
    private val imageCache: CommunityImageCache,
    private val scope: CoroutineScope,
    private val store: CloudCommunityStore,
    private val imageScope: androidx.compose.runtime.MutableState<String>,
    private val imageRevision: androidx.compose.runtime.MutableIntState,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val posts: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val selected: androidx.compose.runtime.MutableState<JSONObject?>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
    private val menu: androidx.compose.runtime.MutableState<ReportTarget?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, itemSlot: Int) {
        sourceInformation(composer, "C387@25504L2,388@25554L125,389@25710L30,387@25400L341:CommunityScreen.kt#sc5rh6")
        if ((itemSlot and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1525070536, itemSlot, -1, "com.zensara.confidence_agent.ui.screens.CommunityScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:387)")
            }

            // Reading these states here ties this item's recomposition to changes in the image
            // scope and revision.
            val currentImageScope = imageScope.value
            val currentImageRevision = imageRevision.intValue
            composer.startReplaceGroup(1731380030)
            sourceInformation(composer, "CC(remember):CommunityScreen.kt#9igjgp")
            val noActionRemembered = composer.rememberedValue()
            // This has no keys, so the empty lambda is created once and the same instance is
            // passed on every recomposition.
            val rememberedNoAction = if (noActionRemembered === Composer.Empty) {
                val emptyLambda: Function0<Unit> = {}
                composer.updateRememberedValue(emptyLambda)
                emptyLambda
            } else {
                noActionRemembered
            } as Function0<Unit>
            composer.endReplaceGroup()
            val noAction = rememberedNoAction
            composer.startReplaceGroup(1731381753)
            sourceInformation(composer, "CC(remember):CommunityScreen.kt#9igjgp")
            // The like lambda is rebuilt only when the scope, image cache, store or post instance
            // changes. Otherwise the remembered lambda and the values it captured are kept.
            val likeInvalid = composer.changedInstance(scope) or composer.changedInstance(imageCache) or composer.changedInstance(store) or composer.changedInstance(post)
            val likeRemembered = composer.rememberedValue()
            val rememberedToggleLike = if (likeInvalid || likeRemembered === Composer.Empty) {
                val toggleLikeLambda: Function0<Unit> = {
                    val toggle = suspend {
                        // A post marked liked is unliked with DELETE, otherwise liked with PUT. A
                        // missing "liked" field counts as false, so it sends PUT.
                        val method = if (post.optBoolean("liked")) "DELETE" else "PUT"
                        // getString throws JSONException when the post has no "id".
                        val response = api.request(method, "/posts/${post.getString("id")}/like")
                        // The server response, not a local flip of "liked", is what gets applied.
                        updatePost(imageCache, store, posts, selected, imageScope, response)
                    }
                    run(scope, busy, notice, toggle)
                }
                composer.updateRememberedValue(toggleLikeLambda)
                toggleLikeLambda
            } else {
                likeRemembered
            } as Function0<Unit>
            composer.endReplaceGroup()
            val toggleLike = rememberedToggleLike
            composer.startReplaceGroup(1731386650)
            sourceInformation(composer, "CC(remember):CommunityScreen.kt#9igjgp")
            // The menu lambda depends on the post alone, so a new post instance rebuilds it.
            val menuInvalid = composer.changedInstance(post)
            val menuRemembered = composer.rememberedValue()
            val rememberedOpenMenu = if (menuInvalid || menuRemembered === Composer.Empty) {
                val openMenu: Function0<Unit> = {
                    val postTarget = target(post, "post")
                    menu.value = postTarget
                }
                composer.updateRememberedValue(openMenu)
                openMenu
            } else {
                menuRemembered
            } as Function0<Unit>
            composer.endReplaceGroup()
            val openPostMenu = rememberedOpenMenu
            // All card actions are disabled while a request started through run is marked busy.
            val controlsEnabled = !busy.value
            CloudPostCard(
                post,
                api,
                imageCache,
                currentImageScope,
                currentImageRevision,
                false,
                true,
                noAction,
                toggleLike,
                openPostMenu,
                controlsEnabled,
                composer,
                14352432,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
