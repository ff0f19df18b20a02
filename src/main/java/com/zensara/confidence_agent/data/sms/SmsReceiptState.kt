package com.zensara.confidence_agent.data.sms

/** Pure reducer that folds per-part send + delivery callbacks into a single status. `sent` maps partIndex -> true (dispatched) / false (the dispatch itself failed); `delivered` holds partIndex for parts confirmed on-device. Multipart resolves to phone_sent only once every part is dispatched, and to phone_delivered only once every part is confirmed. */
object SmsReceiptState {
    /**
     * Delivery is checked before failure, so full delivery wins over a false dispatch. For
     * example, parts=2, sent={0:true}, delivered={} gives phone_sending.
     */
    fun status(parts: Int, sent: Map<Int, Boolean>, delivered: Set<Int>): String = when {
        // No parts declared yet.
        parts <= 0 -> "phone_unknown"

        (0 until parts).all { it in delivered } -> "phone_delivered"

        // A dispatch reported false → the send itself failed, surface it immediately.
        sent.values.any { !it } -> "phone_failed"

        (0 until parts).all { sent[it] == true } -> "phone_sent"

        else -> "phone_sending"
    }
}
