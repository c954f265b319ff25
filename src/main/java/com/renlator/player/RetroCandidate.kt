package com.renlator.player

// Aday dizi/film: öğe + kategori türleri + film mi + eklenme + oynatıldı mı.
internal class RetroCandidate(
    val item: RetroItem, val genres: List<String>, val movie: Boolean,
    val added: String, val played: Boolean
)
