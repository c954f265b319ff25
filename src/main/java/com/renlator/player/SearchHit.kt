package com.renlator.player

/**
 * Data-class equality includes action, so two hits with the same label and rank can still be
 * unequal.
 */
data class SearchHit(val label: String, val action: () -> Unit, val rank: Int) {
    override fun toString(): String = "Hit(label=$label, action=$action, rank=$rank)"
}

/** ClickAction runs a search hit under this name. */
typealias GuideSearchHit = SearchHit
