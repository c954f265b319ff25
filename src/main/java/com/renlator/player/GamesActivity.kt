package com.renlator.player

import android.os.Bundle

/**
 * Stand-in for the PixelBox games screen (the hub's "Games" tile). The games themselves are not
 * part of this project, so the page only says so and goes back.
 */
class GamesActivity : WizPage() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        page("Games", "PixelBox games")
        Net.add(root, label("No games are installed on this device.", 15f, 0xFF93A1B3.toInt()), 12)
        navRow("Back" to { finish() }).last().requestFocus()
    }
}
