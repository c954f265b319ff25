/*
 * Lets one device drive another through a shared chat room. send writes a command message into the
 * room, and poll reads back only the newest message there. roomOf builds and caches the room name,
 * and both poll and send depend on it. So neither works until an account item id can be obtained.
 */
package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Channel Remote: commands travel as messages in the BktvChat collection,
 * in a room built from the signed-in account's item id.
 */
internal object Remote {
    /**
     * Bumped by callers to retire running RemoteTick loops; each tick stops once this no longer
     * matches the number it was built with.
     */
    @Volatile var gen = 0
    @Volatile private var room: String? = null
    // id of the newest message already handled; null until the first poll
    @Volatile private var seen: String? = null

    fun listens(c: Context): Boolean =
        c.getSharedPreferences("bookoo_free", 0).getBoolean("rc_on", "com.renlator.bktvxmobile".endsWith(".free"))
    val main = Handler(Looper.getMainLooper())

    /** The shared room, built from your own account's item id. */
    fun roomOf(context: Context): String? {
        room?.let { return it }
        // Fetch is tried first, and push only when fetch still leaves no item id; a null result is
        // not cached, so the next call tries again.
        if (Pro.itemId == null) Pro.fetch(context)
        if (Pro.itemId == null) Pro.push(context)
        val id = Pro.itemId ?: return null
        return "rc-$id".also { room = it }
    }

    /**
     * Fetches the newest message in the room. The first poll only records it;
     * later polls return a new message unless it was sent from this device.
     */
    fun poll(context: Context): JSONObject? {
        val room = roomOf(context) ?: return null
        val query = JSONObject()
            .put("dataCollectionId", "BktvChat")
            .put("query", JSONObject()
                .put("filter", JSONObject().put("room", room))
                .put("sort", JSONArray().put(JSONObject().put("fieldName", "_createdDate").put("order", "DESC")))
                .put("paging", JSONObject().put("limit", 1)))
        val rows = Social.call("items/query", query)?.let { Social.rows(it) } ?: return null
        val latest = rows.firstOrNull()
        val id = latest?.optString("_id") ?: ""
        // The first poll only sets the baseline, even to an empty id when the room is empty, so
        // messages sent before listening began are never returned.
        if (seen == null) {
            seen = id
        } else if (latest != null && id.isNotEmpty() && id != seen) {
            // Seen advances even for this device's own message, so it is not checked again; with a
            // limit of 1, only the newer of two messages sent between polls is considered.
            seen = id
            if (latest.optString("cid") != Social.cid(context)) return latest
        }
        return null
    }

    /**
     * Returns null on success for the caller to confirm, else an error string.
     */
    fun send(c: Context, kind: String, sid: String, name: String): String? {
        if (!Pro.signedIn(c)) return "Sign in with your account first."
        val room = roomOf(c) ?: return "Your account couldn't be reached. Try again in a moment."
        val payload = JSONObject()
            .put("dataCollectionId", "BktvChat")
            .put("dataItem", JSONObject().put("data",
                JSONObject().put("room", room).put("kind", kind).put("text", "")
                    .put("name", Social.name(c)).put("color", "#80d8ff").put("cid", Social.cid(c))
                    .put("watching", sid).put("watchingName", name)))
        val r = Social.call("items", payload)
        return if (r != null) null else "That didn't send. Check your connection."
    }
}
