/*
 * Runs the Pro gate and the cloud calls against StandIn routes under Robolectric. One test shows
 * that a channel from a configured Xtream server reaches the lineup only once the plan service
 * reports an active order. The other test sends a remote command under one device id and polls it
 * back under another. Before each test, a new random viewer is signed in and Pro.okKey is cleared.
 * Each route is undone in a finally block by calling the function that StandIn.route returned.
 */
package com.renlator.player

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/**
 * Pro gates and the cloud data calls, through the app's own code against the stand-in (stubs/StandIn.kt).
 */
@RunWith(RobolectricTestRunner::class)
class ProAndCloudTest {
    private lateinit var c: Context
    /**
     * A getter, so each use reads the prefs through c, which signIn sets before any test runs.
     */
    private val prefs get() = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    @Before fun signIn() {
        StandIn.install()
        c = RuntimeEnvironment.getApplication()
        ReminderStore.signIn(c, "viewer-" + java.util.UUID.randomUUID(), "secret", true)
        // Robolectric keeps statics between tests, so the key state is reset here for each test.
        Pro.okKey = null
    }

    @Test fun proLineupLoadsOnlyOnceThePlanIsPaid() {
        // The user's Xtream server (test code stands in for it) and a typed key, which the licence service refuses.
        val xtream = StandIn.route("xtream.example/player_api.php") { call ->
            StandIn.Answer(200, (if ("get_live_categories" in call.query) JSONArray().put(JSONObject().put("category_id", "1").put("category_name", "News"))
                else JSONArray().put(JSONObject().put("stream_id", "77").put("name", "Pro News").put("category_id", "1"))).toString())
        }
        // commit writes the prefs synchronously, so the load below already sees the server and the
        // key.
        prefs.edit().putString("pro_xt_url", "https://xtream.example").putString("pro_xt_user", "u").putString("pro_xt_pass", "p")
            .putString("pro_key", "BKTV-AAAA-BBBB-CCCC").commit()
        // Idling the main looper runs whatever the load posted, before anything is asserted.
        fun load() { Net.refresh(c); Loader.load(c, true); shadowOf(Looper.getMainLooper()).idle() }
        try {
            load()
            assertTrue(Repo.guideRows.isNotEmpty())
            // The server offers stream 77, but with the key refused and no plan it stays out of
            // Repo.all.
            assertFalse(Repo.all.any { it.streamId == "77" })
            // Test code only: the plan service answers this member with an active plan.
            val paid = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
                StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
            }
            // The paid route is removed right after the second load, even if that load throws.
            try { load() } finally { paid() }
            assertEquals(1, Repo.guideRows.count { it.streamId == "77" })
            // Loading a second time must not leave any row in the guide twice.
            assertEquals(Repo.guideRows.size, Repo.guideRows.distinct().size)
        } finally { xtream() }
    }

    @Test fun remoteCommandIsStoredAndReadBackThroughTheCloud() {
        val mine = Social.cid(c)
        assertNull(Remote.poll(c))                       // first poll: baseline, and the account item exists
        assertNotNull(Pro.itemId)
        // Under a different so_cid, the send counts as coming from another device.
        prefs.edit().putString("so_cid", "other-device").commit()
        // The test expects null back from a send that worked.
        assertNull(Remote.send(c, "tune", "sid-7", "Channel 7"))
        prefs.edit().putString("so_cid", mine).commit()
        val got = Remote.poll(c)!!
        assertEquals("tune", got.getString("kind"))
        assertEquals("sid-7", got.getString("watching"))
        // The room is "rc-" followed by the account item that the first poll made.
        assertEquals("rc-" + Pro.itemId, got.getString("room"))
        assertNull(Remote.poll(c))                       // handled once only
    }
}
