package com.renlator.player

import android.content.Context

/** The ad-break pack (an archive.org item id in us_ads) that fills the breaks of the user's channels. */
object AdBreaks {
    /** Turns ad breaks off: drops the pack and rebuilds the user's channels without it. */
    fun clear(c: Context) {
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().remove("us_ads").apply()
        Thread { runCatching { UserSources.rebuild(c) } }.start()
    }
}
