package com.renlator.player

import android.net.Uri

// Retro TV library entry.
// `file` is the archive.org file name for kind 'a', or the direct URL for kind 'u'.
data class RetroItem(
    val kind: Char, val id: String, val file: String?,
    val title: String, val show: String?, val year: String?,
    val durSec: Int, val src: String?,
    val desc: String?,
) : java.io.Serializable {
    /** Playable URL: the direct URL for 'u', an archive.org download for 'a', else null. */
    val mediaUrl: String? get() = when (kind) {
        'u' -> file
        'a' -> file?.let { "https://archive.org/download/$id/${Uri.encode(it)}" }
        else -> null
    }
}
