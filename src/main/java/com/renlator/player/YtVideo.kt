/*
 * Holds one video's id, title, duration in seconds and optional description.
 */
package com.renlator.player

data class YtVideo @JvmOverloads constructor(
    val id: String,
    val title: String,
    val durSec: Int,
    val desc: String? = null
)
