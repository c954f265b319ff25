/*
 * Applies fetched programme metadata to the info panel, but only when info is present and the
 * reply's token equals the current metaToken, so late replies for an earlier request are ignored.
 * It then fills the extra line and may load art or a summary.
 */
package com.renlator.player

import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ProgrammeInfoUpdater(
    private val metaToken: Ref.LongRef,
    private val programmeExtra: TextView,
    private val p: Programme,
    private val programmeDesc: TextView,
    private val artKey: Ref.ObjectRef<String>,
    private val myArtKey: String,
    private val phText: String,
    private val artUrl: Ref.ObjectRef<String?>,
    private val infoArt: ImageView,
    private val artW: Int,
    private val artH: Int,
    private val infoArtPh: TextView,
    private val activity: GuideActivity
) : (Long, Meta.Info?) -> Unit {
    override fun invoke(token: Long, info: Meta.Info?) {
        if (token == metaToken.element && info != null) {
            val u = info.imageUrl
            (if (u?.startsWith("http") == true && artKey.element == myArtKey) u else null)?.let {
                GuideActivity.loadInfoArt(artUrl, artKey, infoArt, artW, artH, infoArtPh, activity, it, phText)
            }
            val parts = mutableListOf<String>()
            info.year?.let { parts.add(it) }
            // Genres and cast are capped. For example, year 1999, four genres and eight actors
            // give the year, the first three genres, then "Cast: " with six names.
            if (info.genres.isNotEmpty()) parts.add(info.genres.take(3).joinToString(", "))
            if (info.actors.isNotEmpty()) parts.add("Cast: " + info.actors.take(6).joinToString(", "))
            // With no year, genres or actors, the parts list is empty and the extra line is
            // cleared.
            programmeExtra.text = parts.joinToString("  •  ")
            info.summary?.takeIf { it.isNotBlank() }?.let {
                // The fetched summary is used only when the programme has no description of its
                // own.
                if (p.desc.isNullOrBlank()) programmeDesc.text = it
            }
        }
    }
}
