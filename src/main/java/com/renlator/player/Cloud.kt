package com.renlator.player

import android.content.Context

/** Account sync: the account's cloud item ([Pro.push], [Pro.fetch]) with this device's settings backup in it. */
object Cloud {
    fun push(c: Context): String = Pro.push(c, FullBackup.code(c, false))

    /** Restores the account's saved settings, stats and channel over this device's; null on success. */
    fun pull(c: Context): String? {
        val row = Pro.fetch(c) ?: return "Nothing is saved in your account yet."
        val backup = row.optString("backup").ifEmpty { return "Nothing is saved in your account yet." }
        return FullBackup.restore(c, backup).also {
            if (it != null) return@also
            Pro.last(c, row, true)
            // So that the next load's automatic sync does not restore the same backup again.
            c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putLong("cl_backup_at", row.optLong("backupAt", row.optLong("at"))).apply()
        }
    }

    /** Automatic sync at load: takes the settings another device of this account saved since the last time. */
    fun recent(c: Context) {
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        if (!p.getBoolean("cl_on", true) || !Pro.signedIn(c)) return
        val row = runCatching { Pro.fetch(c) }.getOrNull() ?: return
        val at = row.optLong("backupAt", row.optLong("at"))
        if (row.optString("cid") == Social.cid(c) || at <= p.getLong("cl_backup_at", 0L)) return
        val backup = row.optString("backup").ifEmpty { return }
        if (FullBackup.restore(c, backup) == null) p.edit().putLong("cl_backup_at", at).apply()
    }
}
