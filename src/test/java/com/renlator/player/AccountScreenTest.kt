/*
 * Drives SourcesActivity under Robolectric the way a user would: it finds fields by their text or
 * hint and clicks buttons by their label. StandIn.install runs before each test. The account test
 * also registers a route with StandIn.route that records the account of each item written, and the
 * function that route returns is called in the finally block to remove it. Sign-in results and
 * screen reloads arrive later, so checks go through until, which alternates real sleeps with
 * running the main looper.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** The wizard's step 1 (SourcesActivity): the account panel and the plugin pick, used as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    /**
     * The application context, used to read shared preferences and the sign-in state once the
     * activity has acted.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun standIn() { StandIn.install() }

    /** The first view showing [s] as its text or its hint. */
    private fun Activity.find(s: String) = views(window.decorView).firstOrNull { it is TextView && (it.text.toString() == s || it.hint?.toString() == s) } as TextView?
    private fun Activity.click(s: String) = views(window.decorView).first { it is Button && it.text.toString() == s }.performClick()
    /**
     * Checks done up to 200 times, sleeping 50 ms and then running every pending main-looper task
     * between checks. It returns the last result instead of failing, so the caller's assert
     * reports the failure.
     */
    private fun until(done: () -> Boolean): Boolean {
        repeat(200) { if (done()) return true; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        return done()
    }

    @Test fun accountIsCreatedSignedInSwitchedAndSignedOutSavingToTheCloudFirst() {
        Pro.lastPush = System.currentTimeMillis()   // no background push while the screen reloads
        val pushed = CopyOnWriteArrayList<String>()  // the accounts whose data reached the cloud
        // For each request on this route, reads dataItem.data.acct from the body and appends it to
        // pushed, skipping bodies without it. The handler then returns null.
        val spy = StandIn.route("www.wixapis.com/wix-data/v2/items") { c ->
            c.json().optJSONObject("dataItem")?.optJSONObject("data")?.optString("acct")?.let { pushed += it }; null }
        try {
            val screen = Robolectric.buildActivity(SourcesActivity::class.java).setup()
            // A fresh random name on each run, reused below for creating, signing in and
            // switching, so every step acts on the account made here.
            val name = "name-" + UUID.randomUUID()
            fun submit(pass: String, button: String) = screen.get().run {
                find("Username or email")!!.text = name; find("Password")!!.text = pass; click(button) }
            fun shows(s: String) = until { screen.get().find(s) != null }
            submit("pw", "Create account")
            assertTrue(shows("Signed in as $name"))   // the screen reloads with the account
            screen.get().click("Sign out")
            assertTrue(shows("Create account"))
            // Signing out pushed this account's data exactly once before the form came back.
            assertEquals(listOf(name), pushed)
            // After sign-out, no refresh value is left under acct_refresh in bookoo_free.
            assertNull(app.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("acct_refresh", null))
            submit("wrong", "Sign in")
            // A wrong password keeps the form up and shows the failure text in msg, not the
            // signed-in label.
            assertTrue(until { screen.get().msg.text.toString() == "Sign-in failed. Check your username and password." })
            submit("pw", "Sign in")
            assertTrue(shows("Signed in as $name"))
            val a = screen.get()
            a.click("Switch account")
            assertTrue(until { a.isFinishing })
            // Switch account finishes this screen and starts a new SourcesActivity.
            assertEquals(SourcesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            // The switch pushed the same account a second time, and the device is signed out
            // afterwards.
            assertEquals(listOf(name, name), pushed)
            assertFalse(Pro.signedIn(app))
        } finally { spy() }
    }

    @Test fun nextNeedsATickThenOpensEachPickedPluginsOwnForm() {
        // Signs in through ReminderStore before the screen opens, and the plugin pick is then used
        // directly.
        ReminderStore.signIn(app, "name-" + UUID.randomUUID(), "pw", true)
        val pick = Robolectric.buildActivity(SourcesActivity::class.java).setup().get()
        // Pressing Next with nothing ticked only shows the message.
        pick.click("Tick the plugins you want, then set them up")
        assertEquals("Tick at least one plugin first.", pick.msg.text.toString())
        // One of each catalogue: the first's camera pages, the second's Xtream.
        for (p in listOf("Weather & camera pages", "Xtream codes")) (pick.find(p)!!.parent as View).performClick()
        // With two plugins ticked, the button's label carries the count.
        pick.click("Next: set up 2 plugins  \u25b8")
        // Builds SetupActivity from the intent the pick screen started, so it receives the
        // selection as the app passes it. sel lists the plugins in the order they were ticked
        // here.
        val setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(pick).nextStartedActivity).setup().get()
        assertEquals(listOf("Weather & camera pages", "Xtream codes"), setup.sel.map { it.name })
        for (hint in listOf("Page link", "Server address (http://host:port)")) assertTrue(hint, setup.find(hint) != null)
    }
}
