/*
 * Runs one of four click reactions chosen by classId: 0 dismisses the AlertDialog held in a Ref, 1
 * dismisses a Dialog, 2 calls a GuideSearchHit's action, and any other id opens
 * SettingsHubActivity from a GuideActivity target. Each branch casts target to its own type, so a
 * mismatched pair throws on click.
 */
package com.renlator.player

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// classId picks what to do with target when the view is clicked.
class ClickAction(val classId: Int, val target: Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.classId) {
            0 -> {
                val ref = target as Ref.ObjectRef<*>
                // An unset Ref throws here, so the click dismisses nothing.
                val element = ref.element ?: throw UninitializedPropertyAccessException("d")
                (element as AlertDialog).dismiss()
                return
            }

            1 -> {
                val svgReady = GuideActivity.svgReady
                val dialog = target as Dialog
                dialog.dismiss()
                return
            }

            2 -> {
                val svgReady = GuideActivity.svgReady
                val hit = target as GuideSearchHit
                hit.action()
                return
            }

            else -> {
                val svgReady = GuideActivity.svgReady
                val context: Context = target as GuideActivity
                context.startActivity(Intent(context, SettingsHubActivity::class.java))
                return
            }
        }
    }
}
