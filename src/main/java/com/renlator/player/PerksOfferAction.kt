/*
 * Acts as a click handler that either starts a trial or asks for a code to redeem. Which one
 * depends only on the constructor's parameter order. The trial runs Perks.startTrial on a new
 * thread and shows its returned message in a toast on the UI thread. The redeem path shows a
 * one-line input dialog and passes the trimmed text to Perks.redeem.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class PerksOfferAction : () -> Unit {
    /**
     * Activity first selects the redeem-code mode.
     */
    constructor(activity: Activity, s: Context) {
        a = activity
        ctx = s
        redeemCode = true
    }

    /**
     * Context first selects the start-trial mode.
     */
    constructor(s: Context, activity: Activity) {
        ctx = s
        a = activity
        redeemCode = false
    }

    override fun invoke() {
        val a = a
        val ctx = ctx
        if (!redeemCode) {
            val startTrial = { Perks.startTrial(ctx) }
            Toast.makeText(a, "Starting your trial\u2026", Toast.LENGTH_SHORT).show()
            // startTrial runs off the main thread, and its result is shown through runOnUiThread
            // because toasts need the UI thread.
            Thread {
                val msg = startTrial()
                a.runOnUiThread { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
            }.start()
            return
        }
        val text = EditText(a)
        text.hint = "BKG-XXXX-XXXX-XXXX"
        text.setSingleLine(true)
        // text with capital letters
        text.inputType = 4097
        val layout = LinearLayout(a)
        layout.setPadding(Net.dp(a, 24), Net.dp(a, 8), Net.dp(a, 24), 0)
        layout.addView(text, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val builder = AlertDialog.Builder(a).setTitle("Enter a code")
            .setView(layout)
        builder.setNegativeButton("Cancel", null)
        builder.setPositiveButton("Redeem") { _, _ ->
            Perks.redeem(a, ctx, text.text.toString().trim())
        }
        builder.show()
    }

    private val ctx: Context
    private val a: Activity
    // true: ask for a code to redeem; false: start the trial
    private val redeemCode: Boolean
}
