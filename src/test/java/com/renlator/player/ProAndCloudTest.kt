package com.renlator.player

import android.content.Context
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
import stubs.StandIn

/**
 * Pro gates and the cloud data calls, through the app's own code against the stand-in (stubs/StandIn.kt).
 * The gate is Pro.unlocked itself: its callers (ProSources, UserSources, SourcesActivity…) don't compile yet.
 */
@RunWith(RobolectricTestRunner::class)
class ProAndCloudTest {
    private lateinit var c: Context
    private val prefs get() = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    @Before fun signIn() {
        StandIn.install()
        c = RuntimeEnvironment.getApplication()
        // What a sign-in leaves behind: an account and its refresh token.
        prefs.edit().putString("acct_mode", "account").putString("acct_name", "viewer@accounts.example")
            .putString("acct_refresh", "rt-viewer").commit()
        Pro.okKey = null
    }

    @Test fun proGateRefusesUntilTheTestSetsPaid() {
        // The licence service refuses every key, so a typed key opens nothing.
        assertFalse(Pro.verify(c, "BKTV-AAAA-BBBB-CCCC", false))
        prefs.edit().putString("pro_key", "BKTV-AAAA-BBBB-CCCC").commit()
        val access = Pro.token(JSONObject().put("grantType", "refresh_token").put("refreshToken", "rt-viewer"))
            .getString("access_token")
        assertFalse(Pro.hasProPlan(access))
        prefs.edit().putBoolean("acct_pro", Pro.hasProPlan(access)).commit()
        assertFalse(Pro.unlocked(c))

        // Test code only: the plan service answers this member with an active plan.
        val unpaid = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
            StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
        }
        try {
            prefs.edit().putBoolean("acct_pro", Pro.hasProPlan(access)).commit()
            assertTrue(Pro.unlocked(c))
            // Signing out closes it again.
            prefs.edit().putString("acct_mode", "guest").remove("acct_refresh").commit()
            assertFalse(Pro.unlocked(c))
        } finally {
            val unpaid = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") { null }
        }
    }

    @Test fun remoteCommandIsStoredAndReadBackThroughTheCloud() {
        val mine = Social.cid(c)
        assertNull(Remote.poll(c))                       // first poll: baseline, and the account item exists
        assertNotNull(Pro.itemId)
        prefs.edit().putString("so_cid", "other-device").commit()
        assertNull(Remote.send(c, "tune", "sid-7", "Channel 7"))
        prefs.edit().putString("so_cid", mine).commit()
        val got = Remote.poll(c)!!
        assertEquals("tune", got.getString("kind"))
        assertEquals("sid-7", got.getString("watching"))
        assertEquals("rc-" + Pro.itemId, got.getString("room"))
        assertNull(Remote.poll(c))                       // handled once only
    }

    @Test fun duplicateRedeemSlotAnswers409() {
        val body = { JSONObject().put("dataCollectionId", "BktvRedeem")
            .put("dataItem", JSONObject().put("id", "abc~1").put("data", JSONObject().put("kind", "gift"))) }
        assertEquals(200, Pro.dataStatus(c, body()))
        assertEquals(409, Pro.dataStatus(c, body()))
        prefs.edit().putString("acct_mode", "guest").commit()
        assertEquals(401, Pro.dataStatus(c, body()))
    }
}
