package com.renlator.player

import android.app.Activity
import android.content.Context
import android.widget.Toast
import org.json.JSONObject

/**
 * The account's free trial and its gift and family codes, recorded in the BktvRedeem collection.
 * A record only asks for the perk: Pro opens when the account's plan says so ([Net.refresh]).
 */
object Perks {
    const val TRIAL_DAYS = 7

    /** Asks for this account's one free trial; returns the message to show. */
    fun startTrial(c: Context): String {
        if (!Pro.signedIn(c)) return "Sign in with your account first."
        if (Pro.unlocked(c)) return "You already have Pro."
        val acct = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("acct_name", "").orEmpty()
        val status = Pro.dataStatus(c, JSONObject().put("dataCollectionId", "BktvRedeem").put("dataItem",
            JSONObject().put("id", Net.sha(acct) + "~trial").put("data", JSONObject().put("kind", "trial").put("days", TRIAL_DAYS))))
        return when {
            status in 200..299 -> { Net.refresh(c); if (Pro.unlocked(c)) "Your Pro trial has started." else
                "Your trial is requested. Pro opens as soon as your account confirms it." }
            status == 409 -> "This account has already had its free trial."
            else -> "The trial couldn't be started (answer $status). Try again in a moment."
        }
    }

    /** Redeems a gift or family code off the UI thread and shows the outcome. */
    fun redeem(a: Activity, c: Context, code: String) {
        Thread {
            val err = try { FieldReader(c, 5, code).invoke() as String? } catch (t: Throwable) { "The code couldn't be redeemed. Try again in a moment." }
                ?: if (Pro.unlocked(c)) "Code redeemed. Enjoy Pro!" else "Your code is redeemed. Pro opens as soon as your account confirms it."
            a.runOnUiThread { Toast.makeText(c, err, Toast.LENGTH_LONG).show() }
        }.start()
    }
}
