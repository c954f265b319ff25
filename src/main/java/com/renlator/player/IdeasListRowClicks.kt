/*
 * Handles taps in the Ideas list dialogs, with classId choosing genre mixes (0), saved lists (1),
 * follows (2) or team reminders (any other id). Rows below list.size are existing entries and act
 * on list[i]. For the first three ids, the row at list.size is an extra "add" row that opens a
 * follow-up dialog, whose handler (IdeasMenuClicks, IdeasTypedEntryClicks or IdeasDialogClicks) carries the work
 * on.
 */
package com.renlator.player

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast

/** Click handler shared by the Ideas dialogs: genre mixes, saved lists, follows and team reminders.
 * [classId] picks which dialog it serves. */
internal class IdeasListRowClicks(
    private val classId: Int,
    private val activity: Activity,
    private val list: List<Any>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
 when (classId) {
    // Kotlin's list minus element drops only the first equal entry, so the saved mixes lose
    // exactly the tapped one; for example, tapping index 0 of [A, B] saves [B].
    0->{ if (i<list.size) { Ideas.saveMixes(activity, (list as List<Pair<String, String>>) - list[i]); Ideas.toast(activity,"Removed. Your channels update on the next refresh.") } else {
              // Genres seen in the libraries loaded so far
              val genres = activity.getSharedPreferences("bookoo_free", 0).getStringSet("bkx_gseen", emptySet())!!.sorted()
              // A mix needs two different genres, so fewer than two seen stops here; otherwise
              // IdeasMenuClicks case 3 receives the sorted genres and the current mixes and offers
              // the second genre.
              if (genres.size<2) Ideas.toast(activity,"Load a library with genres first (Emby, Plex, Jellyfin or Kodi).")
              else Ideas.dlg(activity).setTitle("First genre")
                   .setItems(genres.toTypedArray(), IdeasMenuClicks(genres, activity, list, 3))
                   .show()
          } }
    // The row at list.size comes after the saved lists; its typed code goes to IdeasTypedEntryClicks case 2
    // when Get is pressed.
    1->{ if (i==list.size) { val codeField=EditText(activity).apply { hint="Share code"; setSingleLine() }
               Ideas.dlg(activity).setTitle("Get a list").setView(codeField)
                 .setPositiveButton("Get", IdeasTypedEntryClicks(codeField, activity, 2))
                 .setNegativeButton("Cancel",null).show() }
          else { val name=list[i] as String
               Ideas.dlg(activity).setTitle(name)
                 .setItems(arrayOf("🔗 Share by code","✕ Delete list"), IdeasDialogClicks(activity, 2, name)).show() } }
    // Tapping an existing entry toggles it off, so it always reads as an unfollow.
    2->{ if (i<list.size) { Ideas.toggleFollow(activity, list[i] as String); Ideas.toast(activity,"Unfollowed ${list[i]}") }
              else { val nameField=EditText(activity).apply { hint="Show title or actor's name"; setSingleLine() }
                   Ideas.dlg(activity).setTitle("Follow").setView(nameField)
                     .setPositiveButton("Follow", IdeasTypedEntryClicks(nameField, activity, 0))
                     .setNegativeButton("Cancel",null).show() } }
    else->if (i<list.size) { SmartRemind.addRule(activity, SmartRemind.Rule("team", SmartRemind.norm(list[i] as String), list[i] as String,null,null))
                       Toast.makeText(activity,"🔔 Reminders for every ${list[i]} game",Toast.LENGTH_LONG).show()
                       SmartRemind.apply(activity,true) }
             }
    }
}
