/*
 * Wipes the community image cache without blocking the main thread.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until clearAll finishes and returns its Boolean result unchanged.
 */
internal suspend fun clearCommunityImages(context: Context): Boolean = withContext(Dispatchers.IO) { CommunityImageCache.clearAll(context) }
