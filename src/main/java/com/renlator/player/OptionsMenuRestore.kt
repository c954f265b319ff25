/*
 * Runs one of three guide-settings actions chosen by kind: restoring the layout from a backup
 * file, unhiding all groups and channels, or toggling the filter bypass. Every path ends by
 * reloading the guide with a reason.
 */
package com.renlator.player

import android.content.Context
import java.io.File
import org.json.JSONObject

class OptionsMenuRestore(
    private val activity: GuideActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // The file is looked for in external app files, with internal storage as the fallback.
            // Restore fails when the file is missing, the layout is blank or not valid JSON, or
            // any step throws.
            0 -> { val ok = runCatching { val f = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "RenlaTor-backup.json"); if (!f.exists()) return@runCatching false; val layout = JSONObject(f.readText()).optString("layout"); if (layout.isBlank() || runCatching { JSONObject(layout) }.getOrNull() == null) return@runCatching false; activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("layout", layout).apply(); Layout.reload(activity); true }.getOrElse { false }
                if (ok) { activity.shortToast("Restored — restarting guide"); activity.reloadGuide("restore backup") } else activity.shortToast("No backup file found") }
            // The cleared sets are saved before filters and layout are re-applied, so the reload
            // shows every group and channel.
            1 -> { Layout.hiddenGroups.clear(); Layout.hiddenCh.clear(); Layout.save(); Repo.applyFilters(); Repo.applyLayout(); activity.reloadGuide("restore hidden") }
            else -> { Filters.bypass = !Filters.bypass; Filters.save(); Repo.applyFilters(); Repo.applyLayout(); activity.reloadGuide("filters bypass=${Filters.bypass}") }
        }
    }
}
