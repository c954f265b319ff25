/*
 * Serves four pick dialogs with one listener: news and upcoming items, sending a channel to
 * another device, finishing a genre mix, and adding a source. Each public constructor fixes
 * classId and puts its arguments into the untyped slots in the order onClick casts them back. That
 * order is not always the parameter order.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

class IdeasPickClicks private constructor(
    private val classId: Int,
    private val items: Any?,
    private val owner: Any?,
    private val label: Any?,
    private val extras: Any?,
) : DialogInterface.OnClickListener {
    constructor(news: List<RetroItem>, a: Activity, play: (String) -> Unit, soon: List<Pair<String, *>>) :
        this(0, news, a, play, soon)

    constructor(a: Activity, current: ArrayList<Pair<String, String>>, mixName: String, combineList: ArrayList<String>) :
        this(2, current, a, mixName, combineList)

    /**
     * The target goes into label and the context into extras, which is where case 1 reads them.
     */
    constructor(channels: List<Channel>, a: Activity, context: Context, target: Activity) :
        this(1, channels, a, target, context)

    /**
     * The link goes into owner, the activity into label and the name into extras.
     */
    constructor(add: (String, String) -> String?, name: EditText, link: EditText, activity: SourcesActivity) :
        this(3, add, link, activity, name)

    override fun onClick(di: DialogInterface, i: Int) {
        // classId selects which of the merged callbacks this instance runs
        when (classId) {
            0 -> {
                val news = items as List<RetroItem>
                val a = owner as Activity
                val play = label as (String) -> Unit
                val soon = extras as List<Pair<String, *>>
                if (i < news.size) Net.play(a, news[i])
                else play(soon[i - news.size].first)
            }
            1 -> {
                val channels = items as List<Channel>
                val a = owner as Activity
                val target = label as Activity
                val context = extras as Context
                // When streamId is null, the channel's url is sent in its place.
                val streamId = channels[i].streamId ?: channels[i].url
                val channelName = channels[i].name.channelDisplayName()
                Net.remoteDialogGo(a, context, target, "tune", streamId, channelName)
            }
            2 -> {
                val a = owner as Activity
                val current = items as List<Pair<String, String>>
                val mixName = label as String
                val combineList = extras as List<String>
                // The new pair is appended, duplicates are dropped, and only the last 8 entries
                // are kept, so with 8 distinct mixes already saved the oldest one makes room.
                Ideas.saveMixes(a, (current + (mixName to combineList[i])).distinct().takeLast(8))
                Ideas.toast(a, "$mixName + ${combineList[i]} channel added. Back to TV to see it.")
                // Any Throwable from the refresh is ignored, so the saved mix and toast stand.
                try {
                    UserSources.refresh(a)
                } catch (_: Throwable) {
                }
            }
            else -> {
                val add = items as (String, String) -> String?
                val name = extras as EditText
                val link = owner as EditText
                val activity = label as SourcesActivity
                // add returns an error message or null, and only null starts the rebuild.
                val err = add(name.text.toString(), link.text.toString())
                if (err != null) activity.say(err) else activity.work("Adding…", SourcesRebuildTask.INSTANCE)
            }
        }
    }
}
