/*
 * Gives the WebView a 1×1 ARGB_8888 bitmap as its default video poster, whatever classId is.
 */
package com.renlator.player

internal class PosterChromeClient(private val classId: Int) : android.webkit.WebChromeClient() {
    override fun getDefaultVideoPoster(): android.graphics.Bitmap {
        return when (classId) {
            0 -> android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            else -> android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        }
    }
}
