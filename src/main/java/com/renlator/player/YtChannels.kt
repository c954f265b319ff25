package com.renlator.player

object YtChannels {
    /**
     * Values ps held for one key at one minute.
     */
    data class Memo(
        val key: String,
        val minute: Long,
        val ps: List<Any>,
    )

    /** A guide channel built from several members; the logo defaults to the key. */
    class Combo(
        val key: String,
        val name: String,
        val number: Int,
        val group: String,
        val members: List<String>,
        val logo: String = key,
    )
}
