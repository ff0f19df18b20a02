/*
 * Keeps a capped list of profile snapshots, dropping ones tied to invalidated events and appending
 * only on visible change.
 */
package com.zensara.confidence_agent.data.model

object ProfileHistory {
    /**
     * Keeps a snapshot only if none of its source ids is invalidated.
     */
    fun retain(
        history: List<ProfileSnapshot>,
        invalidatedIds: Set<Long>
    ): List<ProfileSnapshot> = history.filter { snapshot ->
        snapshot.sourceEventIds.none(invalidatedIds::contains)
    }

    fun append(
        history: List<ProfileSnapshot>,
        snapshot: ProfileSnapshot
    ): List<ProfileSnapshot> {
        val latest = history.lastOrNull()
        // When display items are unchanged, the new snapshot also inherits the latest's event ids.
        val latestToSnapshotEvents = if (
            latest?.profile?.displayItems() != snapshot.profile.displayItems()
        ) {
            snapshot.sourceEventIds
        } else {
            snapshot.sourceEventIds + latest?.sourceEventIds.orEmpty()
        }

        val unchanged = latest?.profile?.displayItems() == snapshot.profile.displayItems() &&
            latest?.keywords?.map(GrowthKeyword::label) ==
            snapshot.keywords.map(GrowthKeyword::label) &&
            latest?.stage == snapshot.stage

        if (unchanged) return history

        // Oldest entries drop once the list passes 36.
        return (history + snapshot.copy(
            sourceEventIds = latestToSnapshotEvents.distinct()
        )).takeLast(36)
    }
}
