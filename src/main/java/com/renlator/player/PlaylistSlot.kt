package com.renlator.player

// Oynatma-listesi satırı: öğe + slot başı/sonu + reklam mı + prog + at.
internal data class PlaylistSlot(
    val item: RetroItem, val from: Int, val to: Int, val ad: Boolean,
    val prog: Int,
    val at: Int
)
