/*
 * Handles taps for dialogs around lists, the remote menu, groups, genre mixes, share codes and
 * profiles. classId selects the branch, and the three untyped fields are cast per branch, so every
 * caller must pass them in the order that branch reads them. The two secondary constructors fix
 * that order: the remote menu stores (context, activity, target), and share-code entry stores
 * (text, activity, context). Several branches build the next dialog with a new IdeasMenuClicks,
 * chaining steps such as picking a list to naming a new one (0 to 4) and the profile menu to the
 * profile form (default to 6).
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder

/** Click handler shared by several dialogs: saving to lists, the remote control menu, groups, genre mixes,
 * share codes and profiles. [classId] picks which one it serves. */
@Suppress("UNCHECKED_CAST")
internal class IdeasMenuClicks(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int
) : DialogInterface.OnClickListener {

    /** Remote control menu aimed at another device. */
    constructor(activity: Activity, context: Context, target: Activity) : this(context, activity, target, 1)

    /** Share code entry. */
    constructor(text: EditText, context: Context, activity: Activity) : this(text, activity, context, 5)

    override fun onClick(di: DialogInterface?, i: Int) {
 when (classId) {
    // Rows below list.size are saved lists, and the last row makes a new list; the name typed for
    // it is handled by case 4.
    0->{ val list = first as List<String>; val activity = second as Activity; val item = third as RetroItem
              if (i<list.size) { Ideas.addToListPut(activity, item, list[i]) }
              else { val nameField=EditText(activity).apply { hint="List name"; setSingleLine() }
                   Ideas.dlg(activity).setTitle("New list").setView(nameField)
                     .setPositiveButton("Make", IdeasMenuClicks(nameField, activity, item, 4))
                     .setNegativeButton("Cancel",null).show() } }
    1->{ val activity = second as Activity; val context = first as Context; val target = third as Activity
              when (i) {
                  // Tuning needs a channel playing on this device, and a blank nowSid means none
                  // is.
                  0 -> if (Social.nowSid.isBlank()) Toast.makeText(activity, "Watch a channel here first.", Toast.LENGTH_SHORT).show()
                       else Net.remoteDialogGo(activity, context, target, "tune", Social.nowSid, Social.nowName)
                  // At most 500 guide rows are offered; IdeasPickClicks gets the same rows, so the
                  // tapped index maps back to the right channel.
                  1 -> { val rows = Repo.guideRows.take(500)
                       val builder = AlertDialogBuilder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                           .setTitle("Send which channel?")
                       builder.setItems(rows.map { channelDisplayName(it.name) }.toTypedArray(), IdeasPickClicks(rows, activity, context, target))
                       builder.show() }
                  2 -> Net.remoteDialogGo(activity, context, target, "up", "", "")
                  3 -> Net.remoteDialogGo(activity, context, target, "down", "", "")
                  else -> { val on = !Remote.listens(activity)
                       activity.getSharedPreferences("bookoo_free",0).edit().putBoolean("rc_on", on).apply()
                       Toast.makeText(activity, if (Remote.listens(activity)) "On: your other devices can change the channel here. It starts the next time the Guide opens." else "Off: this device ignores the remote.", Toast.LENGTH_LONG).show() }
              } }
    2->{ val nameField = first as EditText; val activity = second as GroupsActivity; val e = third as GroupsActivity.PoolEntry
              // The name is trimmed and cut to 30 characters, and blank input changes nothing.
              val name = nameField.text.toString().trim().take(30)
              if (name.isNotEmpty()) {
                  val groupOrder = activity.groupOrder
                  // A new group is appended once and marked kept; an existing name just receives
                  // the entry.
                  if (!groupOrder.contains(name)) { groupOrder.add(name); activity.groupKeep[name] = true }
                  e.group = name
                  e.keep = true
                  // The group is opened and focusKey set to the entry's key before draw(), so the
                  // redraw shows the moved entry with focus.
                  activity.open.add(name)
                  activity.focusKey = e.key
                  activity.draw()
              } }
    3->{ val genres = first as List<String>; val activity = second as Activity; val currentMixes = third as List<Pair<String, String>>
              // i indexes the genre list, so rest excludes the first pick; for example, [Action,
              // Comedy, Drama] tapped at 1 titles "Comedy + …" over [Action, Drama]. IdeasPickClicks
              // finishes the mix using the current mixes.
              val firstGenre = genres[i]
              val rest = genres - firstGenre
              Ideas.dlg(activity).setTitle("$firstGenre + …")
                .setItems(rest.toTypedArray(), IdeasPickClicks(activity, ArrayList(currentMixes), firstGenre, ArrayList(rest))).show() }
    4->{ val nameField = first as EditText; val activity = second as Activity; val item = third as RetroItem
              val name = nameField.text.toString().trim().take(30)
              if (name.isNotEmpty()) Ideas.addToListPut(activity, item, name) }
    5->{ val codeField = first as EditText; val activity = second as Activity
              // The code reaches codeLookup untrimmed, and Repo.checkCodeTask runs on a new thread
              // while the toast shows.
              val code = codeField.text.toString()
              val context = third as Context
              val lookup = codeLookup(context, code)
              Toast.makeText(activity, "Checking the code…", Toast.LENGTH_SHORT).show()
              Thread(Repo.checkCodeTask(lookup, activity, context)).start() }
    6->{ val nameField = first as EditText; val activity = second as SourcesActivity; val kid = third as CheckBox
              val name = nameField.text.toString().trim()
              // Profiles.add returns an error message, or null on success, which selects the
              // message shown.
              if (name.isEmpty()) activity.say("Give the profile a name.")
              else { val err = Profiles.add(activity, name, kid.isChecked)
                   activity.say(err ?: "Added $name. Pick it under Profiles.") } }
    else->{ val profiles = first as List<Profiles.UserProfile>; val current = second as Profiles.UserProfile; val activity = third as SourcesActivity
              // The profile menu lists profiles first, then an add row at profiles.size, then a remove row
              // after it.
              if (i<profiles.size) {
                  Profiles.switchTo(activity, profiles[i].id)
                  activity.say("Now watching as ${profiles[i].name}. Favourites, channel order and stats are this profile's own.")
                  activity.recreate()
              } else if (i==profiles.size) {
                  // A kids profile can neither add nor remove profiles.
                  if (current.kid) activity.say("Switch to a grown-up profile first.")
                  else { val box = Net.vbox(activity)
                       box.setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
                       val nameField = Net.field(activity, "Name", "", false)
                       Net.add(box, nameField, 6)
                       val kid = CheckBox(activity)
                       kid.text = "Kids profile (only children's channels)"
                       kid.setTextColor(-1)
                       Net.add(box, kid, 6)
                       activity.dialog().setTitle("Add a profile").setView(box)
                         .setNegativeButton("Cancel", null)
                         .setPositiveButton("Add", IdeasMenuClicks(nameField, activity, kid, 6)).show() }
              } else {
                  // The main profile can't be removed
                  val extra = profiles.filter { it.id != "main" }
                  if (current.kid) activity.say("Switch to a grown-up profile first.")
                  else if (extra.isEmpty()) activity.say("There are no extra profiles to remove.")
                  else { val builder = activity.dialog().setTitle("Remove which profile?")
                       // Only non-main profiles are listed, and SourcesActivityProfileRemoveListener
                       // handles the chosen one.
                       builder.setItems(extra.map { it.name }.toTypedArray(), SourcesActivityProfileRemoveListener(activity, extra)).show() }
              } }
    }
    }
}

/** A typed share code as it is looked up: trimmed, upper case, letters and digits only (as IdeasTypedEntryClicks kind 1). */
internal fun codeLookup(c: Context, code: String): String = code.trim().uppercase().filter { it.isLetterOrDigit() }
